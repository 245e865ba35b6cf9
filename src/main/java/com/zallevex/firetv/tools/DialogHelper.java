/*
 * Builds the app's two custom AlertDialogs: a message with one close button, and a text-entry
 * dialog whose text goes to a RemoteDevice. In the input dialog, the Send button and the Enter key
 * both hide the keyboard, dismiss, send the text and then notify the callback. Cancel instead
 * tells the device to close its text input. Both dialogs clear the window background, so the
 * inflated layout supplies the visible frame.
 */
package com.zallevex.firetv.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zallevex.firetv.R;

import interaction.TextInputCallback;

import device.RemoteDevice;

public abstract class DialogHelper {

    public static AlertDialog showMessageDialog(Activity parentActivity, String message) {

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View view = inflater.inflate(R.layout.dialog_message, null);

        View closeButton = view.findViewById(R.id.confirm_button);
        TextView msgTextView = view.findViewById(R.id.message_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        final AlertDialog alertDialog = builder.create();
        final Window window = alertDialog.getWindow();
        // The window exists once create() has run, which is why styling comes after it; the
        // transparent background leaves the layout's own background as the only frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the input dialog, this one keeps the builder's default cancelable setting.
        alertDialog.setView(view);


        msgTextView.setText(message);

        closeButton.setOnClickListener(v -> dismissDialog(alertDialog, v));

        alertDialog.show();

        return alertDialog;
    }

    private static void dismissDialog(AlertDialog alertDialog, View v) {
        alertDialog.dismiss();
    }

    public static AlertDialog showInputDialog(Activity parentActivity, RemoteDevice remoteDevice, TextInputCallback callback) {

        // Returns null instead of showing a dialog over a finishing activity, so callers must
        // handle a null result.
        if (parentActivity.isFinishing()) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        View view = inflater.inflate(R.layout.dialog_text_input, null);

        View sendButton = view.findViewById(R.id.confirm_button);
        View cancelButton = view.findViewById(R.id.cancel_button);
        EditText userInput = view.findViewById(R.id.text_input);

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setView(view);
        // Not cancelable, so back presses are ignored and the dialog closes only through Cancel,
        // Send or Enter, each of which also acts on the device.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        final Window window = alertDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        userInput.setOnKeyListener((v, keyCode, event) -> handleEnterKey(userInput, alertDialog, remoteDevice, callback, v, keyCode, event));

        sendButton.setOnClickListener(v -> submitInput(userInput, alertDialog, remoteDevice, callback, v));

        cancelButton.setOnClickListener(v -> cancelInput(remoteDevice, alertDialog, userInput, v));
        alertDialog.show();

        Handler handler = new Handler();
        // The delay lets the dialog lay out before the synthetic tap reaches the field. The
        // no-argument Handler uses the calling thread's looper, so this must run on a thread that
        // has one.
        handler.postDelayed(() -> simulateTap(userInput), 250);

        return alertDialog;
    }

    /**
     * Both events land at (0, 0) in the field's own coordinates, with the current uptime as both
     * down time and event time.
     */
    private static void simulateTap(EditText userInput) {
        // need to emulate touch event to run keyboard
        MotionEvent event1 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0);
        userInput.dispatchTouchEvent(event1);

        MotionEvent event2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0);
        userInput.dispatchTouchEvent(event2);
    }

    private static void cancelInput(RemoteDevice remoteDevice, AlertDialog alertDialog, EditText userInput, View v) {
        // Also closes text input on the remote device, not just the local dialog. The keyboard is
        // hidden before dismissing, while the field still has a window token.
        remoteDevice.closeTextInput();
        hideKeyboard(userInput);
        alertDialog.dismiss();
    }

    private static void submitInput(EditText userInput, AlertDialog alertDialog, RemoteDevice remoteDevice, TextInputCallback callback, View v) {
        String userMessage = userInput.getText().toString();

        // Empty text is ignored and the dialog stays open; whitespace-only text is not empty and
        // is sent.
        if (userMessage.isEmpty()) {
            return;
        }

        // The keyboard is hidden before dismiss, while the field still has a window token. The
        // callback runs only after sendText has been called.
        hideKeyboard(userInput);
        alertDialog.dismiss();
        remoteDevice.sendText(userMessage);

        if (callback != null) {
            callback.onTextSubmitted();
        }
    }

    private static boolean handleEnterKey(EditText userInput, AlertDialog alertDialog, RemoteDevice remoteDevice, TextInputCallback callback, View v, int keyCode, KeyEvent event) {
        // Only the key-up of Enter submits; key-down and every other key return false and go to
        // the field's normal handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            String userMessage = userInput.getText().toString();

            if (userMessage.isEmpty()) {
                // Returning false on empty text lets the field handle Enter itself, and the dialog
                // stays open.
                return false;
            }

            hideKeyboard(userInput);
            alertDialog.dismiss();
            remoteDevice.sendText(userMessage);

            if (callback != null) {
                callback.onTextSubmitted();
            }

            // Returning true consumes the key, so the field does not also process it after the
            // dialog is gone.
            return true;
        }

        return false;
    }

    private static void hideKeyboard(EditText userInput) {
        Context context = userInput.getContext();
        InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on the field's window token, so it must run before the dialog is dismissed.
        mgr.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
    }
}
