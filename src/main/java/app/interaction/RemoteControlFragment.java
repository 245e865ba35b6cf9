/*
 * Remote control screen that turns button presses into key and media commands for the connected
 * device. After inflation, onViewCreated binds the buttons. Arrow and volume buttons get AppUtils
 * repeat-key listeners with a fixed KeyCode, while OK, playback, back, home, menu and mute share
 * one click listener that onKeyClick dispatches by view id. Each dispatched press vibrates, logs
 * an analytics event with the button's name and then sends the command with no response listener.
 */
package app.interaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.ui.NavigationActivity;

import base.BaseFragment;

import capability.KeyCode;
import capability.KeyControl;
import capability.MediaControl;

public class RemoteControlFragment extends BaseFragment {
    private void bindClickListeners(View view) {
        // The root view is captured so onKeyClick can vibrate on it, whichever button was pressed.
        View.OnClickListener mOnClickListener = view1 -> onKeyClick(view, view1);
        view.findViewById(R.id.button_ok).setOnClickListener(mOnClickListener);


        // getKeyControl() is read once here, so these buttons keep the KeyControl that is current
        // at binding time.
        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_right), getKeyControl(), KeyCode.KEY_RIGHT);
        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_left), getKeyControl(), KeyCode.KEY_LEFT);
        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_down), getKeyControl(), KeyCode.KEY_DOWN);
        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_up), getKeyControl(), KeyCode.KEY_UP);

        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_volume_up), getKeyControl(), KeyCode.VOLUME_UP);
        AppUtils.attachRepeatKeyListener(view.findViewById(R.id.button_volume_down), getKeyControl(), KeyCode.VOLUME_DOWN);

        view.findViewById(R.id.button_fast_forward).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_rewind).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_back).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_home).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_menu).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_play).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_mute).setOnClickListener(mOnClickListener);

        Group mGroup = view.findViewById(R.id.group_volume);

        // The volume group is shown only when the device reports the VolumeControl.UpDown
        // capability, and this is checked once each time the view is created.
        if (hasCapability("VolumeControl.UpDown")) {
            mGroup.setVisibility(View.VISIBLE);
        } else {
            mGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The press is ignored, with no vibration or logging, unless both MediaControl and KeyControl
     * are available and the host is a NavigationActivity whose analytics exist. This means even
     * key-only buttons such as back need a MediaControl.
     */
    private void onKeyClick(View rootView, View clickedView) {
        final MediaControl mMediaControl = getMediaControl();
        if (mMediaControl == null)
            return;

        final KeyControl keyCodeControl = getKeyControl();
        if (keyCodeControl == null)
            return;

        NavigationActivity navigationActivity = ((NavigationActivity) getActivity());
        if (navigationActivity == null)
            return;

        if (navigationActivity.getAnalytics() == null)
            return;

        AppUtils.vibrateOnNavigation(rootView);
        int id = clickedView.getId();
        if (id == R.id.button_back) {
            AnalyticsEvents.logRemoteSignalSend("Back");
            keyCodeControl.back(null);
        } else if (id == R.id.button_home) {
            // For home and OK, the interstitial ad is requested before the key is sent.
            navigationActivity.showInterstitialAd();
            AnalyticsEvents.logRemoteSignalSend("Home");
            keyCodeControl.home(null);
        } else if (id == R.id.button_menu) {
            AnalyticsEvents.logRemoteSignalSend("Menu");
            keyCodeControl.sendKeyCode(KeyCode.MENU, null);
        } else if (id == R.id.button_play) {
            AnalyticsEvents.logRemoteSignalSend("Play");
            keyCodeControl.sendKeyCode(KeyCode.PLAY_PAUSE, null);
        } else if (id == R.id.button_rewind) {
            AnalyticsEvents.logRemoteSignalSend("Rewind");
            // Rewind and fast forward go through MediaControl rather than through key codes.
            mMediaControl.rewind(null);
        } else if (id == R.id.button_fast_forward) {
            AnalyticsEvents.logRemoteSignalSend("Fwd");
            mMediaControl.fastForward(null);
        } else if (id == R.id.button_up) {
            AnalyticsEvents.logRemoteSignalSend("Up");
            keyCodeControl.up(null);
        } else if (id == R.id.button_down) {
            AnalyticsEvents.logRemoteSignalSend("Down");
            keyCodeControl.down(null);
        } else if (id == R.id.button_left) {
            AnalyticsEvents.logRemoteSignalSend("Left");
            keyCodeControl.left(null);
        } else if (id == R.id.button_right) {
            AnalyticsEvents.logRemoteSignalSend("Right");
            keyCodeControl.right(null);
        } else if (id == R.id.button_ok) {
            navigationActivity.showInterstitialAd();
            AnalyticsEvents.logRemoteSignalSend("OK");
            keyCodeControl.ok(null);
        } else if (id == R.id.button_mute) {
            AnalyticsEvents.logRemoteSignalSend("Mute");
            keyCodeControl.sendKeyCode(KeyCode.MUTE, null);
        } else if (id == R.id.button_volume_up) {
            AnalyticsEvents.logRemoteSignalSend("Volume Up");
            keyCodeControl.sendKeyCode(KeyCode.VOLUME_UP, null);
        } else if (id == R.id.button_volume_down) {
            AnalyticsEvents.logRemoteSignalSend("Volume Down");
            keyCodeControl.sendKeyCode(KeyCode.VOLUME_DOWN, null);
        }
    }

    public static RemoteControlFragment newInstance() {
        return new RemoteControlFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_remote, viewGroup, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickListeners(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This fragment's menu visibility is turned off whenever it pauses.
        setMenuVisibility(false);
    }
}
