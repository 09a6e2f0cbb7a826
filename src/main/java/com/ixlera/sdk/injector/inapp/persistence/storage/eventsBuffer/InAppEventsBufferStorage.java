/*
 * Keeps tracker events in a local SQLite table "TrackerEvent" so they can be read back in batches
 * and deleted by row id once handled. One shared instance opens a writable database when it is
 * built, and serializes events with the Gson instance taken from Components. addUniqueEvent treats
 * "client.applicationStarted" events specially. Every older buffered event with that action is
 * deleted, and the new one is inserted without a duplicate check. Other events are inserted only
 * if none of the rows read back by getEvents(minBatchSize) equals a copy made by
 * EventMapper.copyEvent. Reads turn cursor rows into BufferedEvent objects through EventMapper.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.eventsBuffer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.ixlera.sdk.BufferedEvent;
import com.ixlera.sdk.Components;
import com.ixlera.sdk.EventMapper;
import com.ixlera.sdk.SdkLogger;
import com.ixlera.sdk.StorageLogger;
import com.ixlera.sdk.core.Ixlera;
import com.ixlera.sdk.event.Event;

import java.util.List;

public class InAppEventsBufferStorage implements IInAppEventsBufferStorage {

    /**
     * Created on the first getInstance call and then returned to every caller, so all of them
     * share one database handle.
     */
    private static InAppEventsBufferStorage instance;

    /**
     * Opened once in the constructor and never closed here; every query, insert and delete below
     * goes through this handle.
     */
    private final SQLiteDatabase database;
    private final Gson gson;

    private InAppEventsBufferStorage() {
        gson = Components.get().getGson();
        database = new InAppBufferEventDbHelper().getWritableDatabase();
    }

    /**
     * Returns true only when eventToAdd has the action "client.applicationStarted"; a null or
     * different action returns false and deletes nothing. In the true case it scans all rows, not
     * a limited batch, and deletes each one with the same action, so after the insert in
     * addUniqueEvent only the newest such event remains.
     */
    private boolean removeApplicationStartedEvents(Event eventToAdd) {
        String eventToAddAction = eventToAdd.getAction();
        if (eventToAddAction != null && eventToAddAction.equals("client.applicationStarted")) {
            for (BufferedEvent event : getEvents()) {
                Event bufferedEvent = event.getEvent();
                if (bufferedEvent != null) {
                    String eventAction = bufferedEvent.getAction();
                    if (eventAction != null && eventAction.equals("client.applicationStarted")) {
                        // Each match is deleted by its own statement, with no transaction around
                        // the loop.
                        removeEvent(event);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the rows returned by getEvents(minBatchSize) are compared, using equals. For example,
     * with minBatchSize 10 and an equal event stored as the 12th of 15 rows, the new event is
     * reported unique and inserted.
     */
    private boolean isUniqueEvent(Event eventToAdd) {
        Event copyEvent = EventMapper.copyEvent(gson, eventToAdd);
        List<BufferedEvent> bufferedEvents = getEvents(Ixlera.settings.tracker.minBatchSize);
        for (BufferedEvent event : bufferedEvents) {
            if (copyEvent.equals(event.getEvent())) {
                StorageLogger.info(InAppEventsBufferStorage.this, "Event is duplicated");
                return false;
            }
        }
        StorageLogger.info(InAppEventsBufferStorage.this, "Event is unique");
        return true;
    }

    /**
     * The first call builds the instance and opens the database; later calls return that same
     * object.
     */
    public static IInAppEventsBufferStorage getInstance() {
        if (instance == null) {
            instance = new InAppEventsBufferStorage();
        }
        return instance;
    }

    @Override
    public boolean addUniqueEvent(Event event) {
        // The removal must run first, and because of the short-circuit a true result skips
        // isUniqueEvent, so an applicationStarted event is never rejected as a duplicate.
        boolean removedAppStartedEvents = removeApplicationStartedEvents(event);
        if (removedAppStartedEvents || isUniqueEvent(event)) {
            ContentValues values = EventMapper.toContentValues(event, gson);
            long id = database.insert("TrackerEvent", null, values);
            SdkLogger.debug("Event:\n" + event + "\nwas added successfully!");

            StorageLogger.info(this, "Event with id " + id + " was added: " + event);
            // SQLiteDatabase.insert returns -1 when the row could not be written, so the result is
            // false in that case.
            return id != -1;
        }
        return false;
    }

    @Override
    public long getEventCount() {
        Cursor cursor = null;
        int count;
        try {
            cursor = database.query(
                "TrackerEvent",
                null,
                null,
                null,
                null,
                null,
                null
            );

            cursor.moveToNext();
            count = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public List<BufferedEvent> getEvents() {
        Cursor cursor = database.query(
            "TrackerEvent",
            null,
            null,
            null,
            null,
            null,
            null
        );
        return EventMapper.toBufferedEvents(cursor, gson);
    }

    @Override
    public void removeEvent(BufferedEvent eventToRemove) {
        int rowsDeleted = database.delete(
            "TrackerEvent",
            "_id = " + eventToRemove.getId(),
            null
        );

        if (rowsDeleted > 0) {
            StorageLogger.info(this, "Removing event with id: " + eventToRemove.getId() + " succeeded");
        } else {
            StorageLogger.error(this, "Removing event with id: " + eventToRemove.getId() + " failed");
        }
    }

    @Override
    public void removeEvents(List<BufferedEvent> eventList) {
        database.beginTransaction();
        try {
            for (BufferedEvent eventToRemove : eventList) {
                database.delete(
                    "TrackerEvent",
                    "_id = " + eventToRemove.getId(),
                    null
                );
            }
            database.setTransactionSuccessful();
            StorageLogger.info(this, "Removing events succeeded");
        } finally {
            database.endTransaction();
            StorageLogger.info(this, "Removing events finished.");
        }
    }

    @Override
    public List<BufferedEvent> getEvents(int limit) {
        @SuppressWarnings("sql")
        Cursor cursor = database.query(
            "TrackerEvent",
            null,
            null,
            null,
            null,
            null,
            null,
            Integer.toString(limit)
        );
        return EventMapper.toBufferedEvents(cursor, gson);
    }

    @Override
    public void removeEvents() {
        database.beginTransaction();
        try {
            database.delete(
                "TrackerEvent",
                null,
                null
            );
            database.setTransactionSuccessful();
            StorageLogger.info(this, "Removing events succeeded.");
        } finally {
            database.endTransaction();
            StorageLogger.info(this, "Removing events finished.");
        }
    }
}
