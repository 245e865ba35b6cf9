// Stand-in for the device SDK's thread and listener helpers (com.connectsdk.core.Util), written from its callers.
package com.connectsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import command.ServiceError;
import listeners.ResponseListener;

public final class Util {
    /** Log tag of the device layer. */
    public static final String T = "DeviceSDK";

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "device-io");
        thread.setDaemon(true);
        return thread;
    });
    private static String uniqueId;

    private Util() {
    }

    /** Posts to the main looper. */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        // Always hands the task to the pool; the Connect SDK version runs it in the calling thread
        // when that is not the main thread.
        executor.execute(runnable);
    }

    /** A null listener is allowed: nothing is posted then. */
    @SuppressWarnings("unchecked")
    public static void postSuccess(ResponseListener listener, Object object) {
        if (listener != null) {
            runOnUI(() -> listener.onSuccess(object));
        }
    }

    public static void postError(ResponseListener<?> listener, ServiceError error) {
        if (listener != null) {
            runOnUI(() -> listener.onError(error));
        }
    }

    /** A random id made once per install (kept in the app's preferences once discovery has a context). */
    public static synchronized String uniqueID() {
        if (uniqueId == null) {
            Context context = DiscoveryManager.getInstance() == null ? null : DiscoveryManager.getInstance().getContext();
            SharedPreferences prefs = context == null ? null : context.getSharedPreferences("device_sdk", Context.MODE_PRIVATE);
            uniqueId = prefs == null ? null : prefs.getString("unique_id", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                if (prefs != null) {
                    prefs.edit().putString("unique_id", uniqueId).apply();
                }
            }
        }
        return uniqueId;
    }
}
