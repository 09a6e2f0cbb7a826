/*
 * Logs storage messages to logcat, tagged with the calling object's simple class name.
 */
package com.ixlera.sdk;

import android.util.Log;

/**
 * Logs storage messages under the simple class name of their source.
 */
public final class StorageLogger {

    private StorageLogger() {
    }

    public static void info(Object source, String message) {
        // A null source throws NullPointerException before anything is logged.
        Log.i(source.getClass().getSimpleName(), message);
    }

    public static void error(Object source, String message) {
        Log.e(source.getClass().getSimpleName(), message);
    }
}
