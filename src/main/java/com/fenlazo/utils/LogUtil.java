/*
 * Writes info-level logcat entries. log uses the fixed tag buscommon, and logWithTag lets the
 * caller choose the tag.
 */
package com.fenlazo.utils;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "buscommon";

    public static void log(String message) {
        logWithTag(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        Log.i(tag, message);
    }
}
