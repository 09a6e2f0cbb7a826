/*
 * Converts between Date and epoch milliseconds in both directions, so a Date survives a store and
 * load exactly to the millisecond.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage;

import java.util.Date;

/**
 * Converts dates to and from the epoch milliseconds stored in the Room tables. Null stays null.
 */
public class TimeStampConverter {

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }
}
