/*
 * Tells a short tap from a long hold. On touch down a callback is posted on the main looper after
 * delayMillis, and whether it has run before the finger lifts decides which PressListener method
 * is called. The posted runnable and onTouch share the longPressFired flag.
 */
package app.interaction;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public class LongPressTouchListener implements View.OnTouchListener {
    private final long delayMillis;
    private final PressListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean longPressFired = false;

    public interface PressListener {
        void onShortPress();
        void onLongPress();
        void onLongPressRelease();
    }

    public LongPressTouchListener(long delayMillis, PressListener listener) {
        this.delayMillis = delayMillis;
        this.listener = listener;
    }

    // Fires once the view has been held down for delayMillis
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressFired = true;
            listener.onLongPress();
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                // The flag is reset on each press so that an earlier hold does not turn this tap
                // into a release.
                longPressFired = false;
                handler.postDelayed(longPressRunnable, delayMillis);
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                if (longPressFired) {
                    listener.onLongPressRelease();
                } else {
                    listener.onShortPress();
                }
                v.setPressed(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as no tap, and only a hold that was already reported
                // gets its release.
                handler.removeCallbacks(longPressRunnable);
                if (longPressFired) {
                    listener.onLongPressRelease();
                }
                v.setPressed(false);
                return true;
        }
        // Every event is consumed, so the view's own click handling never runs.
        return true;
    }
}
