/*
 * Turns this screen into a remote control for the connected device: taps on a touch area send OK,
 * flings send direction keys, buttons send Home and Back, a toggled text field forwards typing,
 * and the mic button runs a voice session. Every action first needs an activity, a signed-in
 * account (otherwise deferred init starts) and a key control from the base class. Views are bound
 * in onViewCreated, after the permission launcher is registered in onCreate. The recording flag
 * ties together the mic button, the device's answer to a voice start and the many places that stop
 * recording.
 */
package app.interaction;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.AudioRecorder;
import com.zallevex.firetv.tools.CircleToLineRowView;
import com.zallevex.firetv.tools.KeyboardVisibilityDetector;
import com.zallevex.firetv.tools.Logger;
import com.zallevex.firetv.tools.PreferenceController;
import com.zallevex.firetv.tools.ThreadUtils;
import com.zallevex.firetv.ui.NavigationActivity;

import billing.AccountManager;

import base.BaseFragment;

import capability.KeyCode;
import capability.KeyControl;
import capability.RemoteVoice;
import capability.TextInputControl;

import command.ServiceError;

import listeners.ResponseListener;

/**
 * Fragment that sends text input, swipe navigation, key presses and voice input
 * to the connected device.
 */

public class InteractionFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnClickListener {

    /**
     * Starts hidden; resetInput removes and re-adds the text watcher around clearing it, so the
     * watcher stays attached once.
     */
    private EditText inputField;
    private CircleToLineRowView voiceIndicator;
    private ImageButton micButton;
    private View touchArea;
    private GestureDetector gestureDetector;

    /**
     * Set true only by the mic button just before startRecording, cleared by stopRecording; a late
     * device acceptance checks it and starts nothing once it is false.
     */
    boolean recording = false;

    /**
     * Read by isRapidClick (800 ms window) and also set when the recording UI turns off, so a mic
     * tap right after any stop is ignored.
     */
    private long lastClickTime = 0L;

    /**
     * Field text from just before the current edit, captured in beforeTextChanged and emptied
     * together with the field in resetInput.
     */
    private String lastText = "";

    private ActivityResultLauncher<String> permissionLauncher;

    private enum SwipeDirection {
        UP, DOWN, LEFT, RIGHT, UNKNOWN
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity result API needs registration before the fragment is started, so it happens
        // here rather than on the mic tap; the answer goes to onPermissionResult.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onPermissionResult(granted)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interaction, container, false);
    }

    /**
     * Runs from onViewCreated, so micButton and the other views exist before onStart calls
     * updateMicIcon.
     */
    private void initViews(@NonNull View root) {
        gestureDetector = new GestureDetector(getActivity(), this);
        root.findViewById(R.id.mic_button).setOnClickListener(this);
        root.findViewById(R.id.home_button).setOnClickListener(this);
        root.findViewById(R.id.keyboard_button).setOnClickListener(this);
        root.findViewById(R.id.back_button).setOnClickListener(this);
        root.findViewById(R.id.touch_area).setOnTouchListener((v, event) -> onTouchArea(v, event));
        touchArea = root.findViewById(R.id.touch_area);
        inputField = root.findViewById(R.id.input_field);
        voiceIndicator = root.findViewById(R.id.voice_indicator);
        micButton = root.findViewById(R.id.mic_button);
        // Dismissing the soft keyboard any other way also hides and clears the field through
        // hideInput.
        KeyboardVisibilityDetector keyboardVisibilityDetector = new KeyboardVisibilityDetector(root.findViewById(R.id.root_layout));
        keyboardVisibilityDetector.addListener(new KeyboardVisibilityDetector.KeyboardListener() {
            @Override
            public void onKeyboardShown(int height) {
                Logger.logDebug("InteractionFragment, onSoftKeyboardOpened");
            }

            @Override
            public void onKeyboardHidden() {
                Logger.logDebug("InteractionFragment, onSoftKeyboardClosed");
                hideInput();
            }
        });
        // The first resetInput inside hideInput is what first attaches the text watcher.
        hideInput();
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // DEL and ENTER go to onInputKey; other keys reach the field and, through the watcher, the
        // device.
        inputField.setOnKeyListener((v, keyCode, event) -> onInputKey(v, keyCode, event));
    }

    /**
     * Touch listener of the touch area; forwards the events to the gesture detector.
     *
     * @param v     The view that was touched.
     * @param event The motion event.
     */
    private boolean onTouchArea(View v, MotionEvent event) {
        // Stops a scrolling parent from taking over the gesture mid-swipe; returning true keeps
        // the whole event stream coming here, whatever onDown returns.
        v.performClick();
        v.getParent().requestDisallowInterceptTouchEvent(true);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(@NonNull MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(@NonNull MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(@NonNull MotionEvent e) {
        // A tap sends OK; when signed out, it starts deferred init and sends nothing.
        NavigationActivity navigationActivity = (NavigationActivity) getActivity();
        if (navigationActivity == null) {
            return false;
        }

        if (!AccountManager.getInstance().isSignedIn()) {
            navigationActivity.startDeferredInit();
            return false;
        }
        if (getKeyControl() != null) {
            getKeyControl().ok(null);
        }
        return false;
    }

    @Override
    public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent e) {

    }

    @Override
    public boolean onFling(@Nullable MotionEvent event, @NonNull MotionEvent event2, float velocityX, float velocityY) {
        // Called when user swipes on touch area. We check the direction of the swipe and send
        // the corresponding direction key to the device.
        NavigationActivity navigationActivity = getNavigationActivity();
        if (navigationActivity == null) {
            return false;
        }

        if (!AccountManager.getInstance().isSignedIn()) {
            navigationActivity.startDeferredInit();
            return false;
        }
        KeyControl keyControl = getKeyControl();
        if (keyControl == null) {
            return false;
        }
        // UNKNOWN matches no case and falls through to return false without sending a key.
        switch (getSwipeDirection(event.getX(), event.getY(), event2.getX(), event2.getY())) {
            case UP:
                keyControl.up(null);
                return true;
            case DOWN:
                keyControl.down(null);
                return true;
            case LEFT:
                keyControl.left(null);
                return true;
            case RIGHT:
                keyControl.right(null);
                return true;
        }
        return false;
    }

    /**
     * Screen y grows downward, so y1 - y2 flips it and the angle is measured with up positive.
     * Example: (100,200) to (100,50) gives atan2(150, 0) = 90° → UP; (100,100) to (300,120) gives
     * about -5.7° → RIGHT. Branch order settles shared bounds: 135° → UP, 45° → RIGHT, -135° →
     * DOWN, ±180° → LEFT, and exactly -45° matches none and gives UNKNOWN. No movement gives
     * atan2(0,0) = 0 → RIGHT.
     */
    private SwipeDirection getSwipeDirection(float x1, float y1, float x2, float y2) {
        double angle = Math.atan2(y1 - y2, x2 - x1);

        angle = Math.toDegrees(angle);

        if (angle > 45 && angle <= 135) {
            return SwipeDirection.UP;
        } else if (angle >= 135 && angle <= 180 || angle < -135 && angle >= -180) {
            return SwipeDirection.LEFT;
        } else if (angle < -45 && angle >= -135) {
            return SwipeDirection.DOWN;
        } else if (angle > -45 && angle <= 45) {
            return SwipeDirection.RIGHT;
        }
        return SwipeDirection.UNKNOWN;
    }

    /**
     * Used by onInputKey when DEL is pressed in an empty field, where the watcher sees no change.
     */
    public void sendBackspace() {
        if (getTextInputControl() == null) {
            return;
        }
        getTextInputControl().sendDelete();
    }

    /**
     * Each recorded chunk is sent on its own; results are only logged and nothing is retried.
     */
    public void sendVoice(byte[] content) {

        RemoteVoice remoteVoice = getRemoteVoice();
        if (remoteVoice == null) {
            return;
        }
        remoteVoice.sendVoice(content, new ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                Logger.logDebug("sendVoice onSuccess");
            }

            @Override
            public void onError(ServiceError error) {
                Logger.logDebug("sendVoice onError " + error.getMessage());
            }
        });
    }

    public void startRecording() {
        RemoteVoice remoteVoice = getRemoteVoice();
        if (remoteVoice == null) {
            return;
        }
        // The local recorder starts only after the device accepts the voice session, and only if no
        // stop (mic, home, back, keyboard or leaving the screen) came while the device answered.
        remoteVoice.startVoice(new ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                if (!recording) {
                    return;
                }
                // Started with the activity as context; the callbacks below arrive on the
                // recorder's thread.
                AudioRecorder.getInstance().startRecording(getActivity(), new AudioRecorder.RecordingCallback() {
                    @Override
                    public void onAudioData(byte[] bytes, boolean hasVoice) {
                        // Recorder callbacks are moved to the main thread before they touch views
                        // or send data; a copy goes, as the recorder reads the next chunk into its buffer.
                        byte[] chunk = bytes.clone();
                        ThreadUtils.runOnMainThread(() -> sendAudioChunk(hasVoice, chunk));
                    }

                    @Override
                    public void onSpeechEnded() {
                        // The recorder's end-of-speech detection ends the whole session just as a
                        // mic tap would.
                        ThreadUtils.runOnMainThread(() -> stopRecording());
                    }

                    private void sendAudioChunk(boolean hasVoice, byte[] data) {
                        // A chunk with voice starts the indicator animation before it is sent.
                        if (hasVoice && voiceIndicator != null) {
                            voiceIndicator.startAnimation();
                        }
                        sendVoice(data);
                    }
                });
            }

            @Override
            public void onError(ServiceError error) {
                // A refused voice start runs the full stop, so the flag, the device session and
                // the UI all reset.
                ThreadUtils.runOnMainThread(() -> stopOnError());
            }

            private void stopOnError() {
                stopRecording();
            }
        });
    }

    /**
     * The flag is cleared first so a pending startVoice success will not start the recorder. Home,
     * Back, the keyboard button and onPause call this even when idle, so stopVoice goes to the
     * device and the UI resets each time.
     */
    public void stopRecording() {
        recording = false;
        AudioRecorder.getInstance().stopRecording();
        stopVoiceRemote();
        setRecordingUi(false);
    }

    public void stopVoiceRemote() {
        RemoteVoice remoteVoice = getRemoteVoice();
        if (remoteVoice == null) {
            return;
        }
        remoteVoice.stopVoice(new ResponseListener() {
            @Override
            public void onSuccess(Object object) {
                Logger.logDebug("Stop voice");
            }

            @Override
            public void onError(ServiceError error) {
                Logger.logDebug("Stop voice error " + error.getMessage());
            }
        });
    }

    /**
     * Checks run in order: activity, sign-in, then key control; without a key control every
     * button, the mic included, does nothing.
     */
    @Override
    public void onClick(View v) {
        NavigationActivity navigationActivity = (NavigationActivity) getActivity();
        if (navigationActivity == null) {
            return;
        }
        if (!AccountManager.getInstance().isSignedIn()) {
            navigationActivity.startDeferredInit();
            return;
        }
        if (getKeyControl() == null) {
            return;
        }
        // With no remote voice the mic id matches no later branch, so the tap is ignored.
        if (v.getId() == R.id.mic_button && getRemoteVoice() != null) {
            if (isRapidClick()) {
                return;
            }
            AppUtils.vibrateOnNavigation(v);
            hideInput();
            AnalyticsEvents.logAlexaTap();
            // A missing permission only launches the request; recording needs another tap after it
            // is granted.
            if (!AudioRecorder.getInstance().hasRecordPermission(getActivity())) {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                return;
            }
            if (!recording) {
                recording = true;
                startRecording();
                // The UI switches to recording at once, before the device accepts the session.
                setRecordingUi(true);
            } else {
                stopRecording();
            }
        } else if (v.getId() == R.id.home_button) {
            AppUtils.vibrateOnNavigation(v);
            getKeyControl().sendKeyCode(KeyCode.HOME, null);
            stopRecording();
            AnalyticsEvents.logRemoteSignalSend("Home");
        } else if (v.getId() == R.id.back_button) {
            AppUtils.vibrateOnNavigation(v);
            getKeyControl().sendKeyCode(KeyCode.BACK, null);
            stopRecording();
            AnalyticsEvents.logRemoteSignalSend("Back");
        } else if (v.getId() == R.id.keyboard_button) {
            AppUtils.vibrateOnNavigation(v);
            stopRecording();
            AnalyticsEvents.logKeyboardTap();
            if (isInputVisible()) {
                hideInput();
            } else {
                showInput();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the icon on each start, since the permission may have changed in system
        // settings.
        updateMicIcon(isMicAllowed());
    }

    private TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // Snapshot of the text before the edit, which onTextChanged compares against.
            lastText = s.toString();
        }

        @Override
        public int hashCode() {
            return 1001;
        }

        public void onTextChanged(final CharSequence s, int start,
                                  int before, int count) {
            // Sending runs off the main thread, on the texts as they are now. A missing text
            // control drops the change.
            String text = s.toString();
            String lastText = InteractionFragment.this.lastText;
            ThreadUtils.runInBackground(() -> {
                TextInputControl textInputControl = getTextInputControl();
                if (textInputControl == null) {
                    return;
                }
                // A shorter text sends a single delete however many characters went. Otherwise
                // only what lies past the old length is sent, one character at a time: "cat" to
                // "cats" sends "s", while a same-length change such as "cat" to "car" sends
                // nothing.
                if (text.length() < lastText.length()) {
                    textInputControl.sendDelete();
                } else {
                    CharSequence character = text.subSequence(lastText.length(), text.length());
                    for (int i = 0; i < character.length(); i++) {
                        textInputControl.sendText(String.valueOf(character.charAt(i)));
                    }
                }
            });
        }
    };

    /**
     * Allow avoiding listeners trigger when it is not needed
     */
    void resetInput() {
        // Matches the empty text set below, so the next edit is diffed against "".
        lastText = "";
        // Without the watcher, clearing the field sends no deletes to the device.
        inputField.removeTextChangedListener(textWatcher);
        inputField.setText("");
        inputField.addTextChangedListener(textWatcher);
    }

    /**
     * Shows input field and requests focus to it. Also shows keyboard.
     */
    private void showInput() {
        // The field must be visible and focused before showSoftInput will attach the keyboard to
        // it.
        inputField.setVisibility(View.VISIBLE);
        inputField.requestFocus();
        showKeyboard();
    }

    /**
     * Shows the soft keyboard for the input field.
     */
    private void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides input field and resets input to enable listeners to work.
     * Also hides keyboard.
     */
    private void hideInput() {
        // Clears the field before hiding it, so the next showInput starts empty with lastText "".
        resetInput();
        inputField.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * Hides the soft keyboard.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Uses the field's window token; does nothing when there is no activity.
            inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }


    private boolean isInputVisible() {
        return inputField.getVisibility() == View.VISIBLE;
    }

    /**
     * Records that the request happened, so isMicAllowed checks the real permission from now on. A
     * grant only updates the icon and does not start recording.
     */
    private void onPermissionResult(Boolean granted) {
        PreferenceController.setVoicePermissionRequested(true);
        if (granted) {
            updateMicIcon(true);
        } else {
            updateMicIcon(false);
            if (getActivity() != null &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                // Permission was denied permanently, open app settings page
                AppUtils.openAppSettings(getContext());
            }
        }
    }

    /**
     * Returns without change when the fragment is detached.
     */
    private void updateMicIcon(boolean isAllowed) {
        if (getContext() == null) {
            return;
        }
        if (isAllowed) {
            // Update UI to allowed state
            micButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mic));
        } else {
            // Update UI to denied state
            micButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mic_off));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private boolean onInputKey(View v, int keyCode, KeyEvent event) {
        // Returns false afterwards, so the field still handles the key itself. A delete goes out here
        // only from an empty field; otherwise the field shrinks and the watcher sends it.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && inputField.length() == 0) {
            sendBackspace();
        } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (!inputField.getText().toString().isEmpty()) {
                hideInput();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        setMenuVisibility(false);
        // Leaving the screen ends any voice session; the stop goes to the device even if nothing
        // was recording.
        stopRecording();
    }

    public static InteractionFragment newInstance() {
        return new InteractionFragment();
    }

    /**
     * Before the permission was ever requested the mic shows as allowed, so a tap can trigger the
     * request.
     */
    public boolean isMicAllowed() {
        if (!PreferenceController.isVoicePermissionRequested()) {
            return true;
        }
        return AudioRecorder.getInstance().hasRecordPermission(getActivity());
    }

    public boolean isRapidClick() {
        // Example: with lastClickTime 0, a tap at 1000 passes and stores 1000; one at 1500 (500 ms
        // later) is rapid and leaves 1000 stored; one at 1900 (900 ms) passes again.
        if (System.currentTimeMillis() - lastClickTime > 800L) {
            lastClickTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    private void setRecordingUi(boolean isRecording) {
        if (!isRecording) {
            // Only a stop stores the time, so a mic tap within 800 ms of any stop counts as rapid.
            lastClickTime = System.currentTimeMillis();
        }
        // While recording, the touch area fades out and the voice indicator fades in; the mic
        // button's selected state follows.
        AppUtils.fadeView(touchArea, !isRecording);
        AppUtils.fadeView(voiceIndicator, isRecording);
        micButton.setSelected(isRecording);
    }
}
