/*
 * Infers soft-keyboard visibility from layout changes. On each global layout pass it measures how
 * much height the visible window frame has lost against the root view, and it tells registered
 * listeners only when the shown/hidden state flips. The constructor registers with the view tree
 * at once and accepts an initial state for screens that open with the keyboard already up.
 */
package com.zallevex.firetv.tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener {

    private final List<KeyboardListener> listeners = new LinkedList<>();
    private final View rootView;
    private int lastKeyboardHeight;
    private boolean keyboardOpen;

    public KeyboardVisibilityDetector(View root) {
        this(root, false);
    }

    public KeyboardVisibilityDetector(View root, boolean isKeyboardOpen) {
        rootView = root;
        keyboardOpen = isKeyboardOpen;
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    private void notifyKeyboardShown(int height) {
        lastKeyboardHeight = height;
        // Null entries in the listener list are skipped instead of failing the loop.
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(height);
            }
        }
    }

    private void notifyKeyboardHidden() {
        for (KeyboardListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }

    @Override
    public void onGlobalLayout() {

        Rect rectangle = new Rect();
        rootView.getWindowVisibleDisplayFrame(rectangle);
        View screenRoot = rootView.getRootView();
        int screenHeight = screenRoot.getHeight();
        int rectHeight = (rectangle.bottom - rectangle.top);
        // Height lost to the keyboard, in pixels: a 1920 px root with a 1100 px visible frame
        // gives 820.
        int keyboardHeight = screenHeight - rectHeight;

        // Separate thresholds form a hysteresis band: shown above 400 px, hidden below 300 px, and
        // 300 to 400 keeps the current state, so small inset changes do not toggle it. Both
        // thresholds are raw pixels, not dp.
        if (!keyboardOpen && keyboardHeight > 400) {
            keyboardOpen = true;
            notifyKeyboardShown(keyboardHeight);
        } else if (keyboardOpen && keyboardHeight < 300) {
            keyboardOpen = false;
            notifyKeyboardHidden();
        }
    }

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }
}
