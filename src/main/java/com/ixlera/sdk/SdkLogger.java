/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.ixlera.sdk;

import android.util.Log;

public final class SdkLogger {

    private static final String TAG = "IxleraSdk";

    private SdkLogger() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
