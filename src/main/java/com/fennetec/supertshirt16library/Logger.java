/*
 * Sends library messages to android.util.Log under one tag. The verbose and exception variants
 * build their message with String.format first.
 */
package com.fennetec.supertshirt16library;

import android.util.Log;

/**
 * The library's log, on android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "SuperTShirt16";

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logVerbose(String format, Object... args) {
        Log.v(TAG, String.format(format, args));
    }

    public static void logException(Throwable throwable, String format, Object... args) {
        Log.e(TAG, String.format(format, args), throwable);
    }
}
