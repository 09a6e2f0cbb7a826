/*
 * Converts events to and from the JSON text kept in the event column of the TrackerEvent table,
 * using Gson for both directions.
 */
package com.ixlera.sdk;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.ixlera.sdk.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps events to and from the TrackerEvent table, where each event is kept as JSON.
 */
public final class EventMapper {

    public static final String COLUMN_EVENT = "event";

    private EventMapper() {
    }

    public static Event copyEvent(Gson gson, Event event) {
        // A round trip through JSON builds a separate Event with equal values, so later changes to
        // one object's properties map do not reach the other.
        return gson.fromJson(gson.toJson(event), Event.class);
    }

    public static ContentValues toContentValues(Event event, Gson gson) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT, gson.toJson(event));
        return values;
    }

    /**
     * Reads every row of the cursor, then closes it.
     */
    public static List<BufferedEvent> toBufferedEvents(Cursor cursor, Gson gson) {
        List<BufferedEvent> events = new ArrayList<>();
        try {
            // Fails fast with IllegalArgumentException when the query did not select _id or event.
            int idIndex = cursor.getColumnIndexOrThrow("_id");
            int eventIndex = cursor.getColumnIndexOrThrow(COLUMN_EVENT);
            // The cursor starts before the first row, so moveToNext visits every row once, and an
            // empty cursor gives an empty list.
            while (cursor.moveToNext()) {
                events.add(new BufferedEvent(cursor.getLong(idIndex), gson.fromJson(cursor.getString(eventIndex), Event.class)));
            }
        } finally {
            // Closing in finally releases the cursor even when a row's JSON fails to parse and the
            // exception propagates.
            cursor.close();
        }
        return events;
    }
}
