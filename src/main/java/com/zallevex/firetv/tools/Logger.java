/*
 * Writes messages under one fixed tag, gated by a global switch that any code can turn off.
 */
package com.zallevex.firetv.tools;

import android.util.Log;

public abstract class Logger {

    public static boolean loggingEnabled = true;

    public static void logVerbose(String message) {
        if (loggingEnabled) {
            String tag = "FireTVLog";
            Log.v(tag, message);
        }
    }

    public static void logDebug(String message) {
        if (loggingEnabled) {
            String tag = "FireTVLog";
            Log.d(tag, message);
            // Each debug message is written twice, once at debug level and once at error level.
            Log.e(tag, message);
        }
    }
}
