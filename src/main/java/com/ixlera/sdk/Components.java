/*
 * Holds the application Context and a single Gson that storage code reaches through get. init must
 * run first, and PxSdk.start calls it. A second init replaces the instance, and get before any
 * init throws IllegalStateException.
 */
package com.ixlera.sdk;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The SDK's shared components. The application calls init once with its Context before any
 * storage is used.
 */
public class Components {

    private static Components instance;

    private final Context context;

    private final Gson gson = new Gson();

    private Components(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // Keeps the application Context, which lives as long as the process, so the static
        // instance never holds on to an Activity.
        instance = new Components(context.getApplicationContext());
    }

    public static synchronized Components get() {
        if (instance == null) {
            throw new IllegalStateException("Components.init(context) has not been called");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Gson getGson() {
        return gson;
    }
}
