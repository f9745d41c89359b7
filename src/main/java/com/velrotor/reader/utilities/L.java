/*
 * Wraps android.util.Log behind the static debugEnabled flag, which only the verbose and debug
 * levels check; warning and error always write.
 */
package com.velrotor.reader.utilities;

import android.util.Log;

/**
 * Logging to android.util.Log. Verbose and debug output is written only while debugEnabled is
 * set; warnings and errors always.
 */
public class L {
    /**
     * False until some code sets it, so verbose and debug output is dropped by default.
     */
    public static boolean debugEnabled;

    public static void verbose(String tag, String message) {
        // The two-argument forms pass a null Throwable on to the three-argument forms, so both
        // share one flag check.
        verbose(tag, message, null);
    }

    public static void verbose(String tag, String message, Throwable t) {
        if (debugEnabled) {
            Log.v(tag, message, t);
        }
    }

    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }

    public static void debug(String tag, String message, Throwable t) {
        if (debugEnabled) {
            Log.d(tag, message, t);
        }
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message, null);
    }

    public static void warning(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
