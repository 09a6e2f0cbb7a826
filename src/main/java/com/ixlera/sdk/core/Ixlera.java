/*
 * Process-wide SDK settings reached as Ixlera.settings.tracker, held in plain mutable fields;
 * minBatchSize starts at 10.
 */
package com.ixlera.sdk.core;

/**
 * The SDK's settings.
 */
public final class Ixlera {

    public static final Settings settings = new Settings();

    private Ixlera() {
    }

    public static final class Settings {
        public final Tracker tracker = new Tracker();
    }

    public static final class Tracker {
        /**
         * How many buffered events a new event is checked against for duplicates.
         */
        public int minBatchSize = 10;
    }
}
