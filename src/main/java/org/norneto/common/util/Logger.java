package org.norneto.common.util;

import android.util.Log;

/**
 * Writes the app's log lines to Android's log at the info level.
 */
public class Logger {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }
}
