/*
 * Drops calls that arrive within a second of the last accepted one, using a single timestamp
 * shared by every caller in the process.
 */
package com.zallevex.firetv.tools;

public abstract class ClickThrottle {

    private static long lastClickTime = 0;

    // Ignore rapid click
    public static void runThrottled(final ClickAction clickAction) {
        long minIntervalMs = 1000;
        long nextTimeWithLimit = lastClickTime + minIntervalMs;
        // The comparison is strict: calls at 0 and 1001 ms both run, while one at 600 ms is
        // ignored and does not reset the window.
        if (nextTimeWithLimit < System.currentTimeMillis()) {
            lastClickTime = System.currentTimeMillis();
            clickAction.invoke();
        }
    }

    public interface ClickAction {
        void invoke();
    }
}
