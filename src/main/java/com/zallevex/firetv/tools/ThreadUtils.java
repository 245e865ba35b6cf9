/*
 * Routes work either to the main thread or to one shared background thread, and runs it inline
 * when the caller is already on a suitable thread.
 */
package com.zallevex.firetv.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public abstract class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Handler backgroundHandler;

    static {
        // Started once when the class loads, so every runInBackground post shares this one thread
        // and runs in posting order.
        HandlerThread handlerThread = new HandlerThread("BackgroundHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        backgroundHandler = new Handler(looper);
    }

    public static void runInBackground(Runnable runnable) {
        // Any non-main thread counts as background, so a call from a worker thread runs there at
        // once instead of on the shared thread.
        if (isMainThread()) {
            backgroundHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static boolean isMainThread() {
        // A thread with no looper gets null here, which never equals the main looper.
        Looper currentLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        return currentLooper == mainLooper;
    }
}
