/*
 * Sends every error message to the Android log under one fixed tag, optionally with the
 * throwable's stack trace.
 */
package jp.obnotia.adgplayer.util;

import android.util.Log;

public final class AdLogger {
    private static final String TAG = "ADGPlayer";

    private AdLogger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
