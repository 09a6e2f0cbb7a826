/*
 * Creates and opens the SQLite file with the TrackerEvent table, one JSON event per row.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.eventsBuffer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlera.sdk.Components;
import com.ixlera.sdk.EventMapper;

/**
 * Opens the database that holds the TrackerEvent table, in the Context given to Components.
 */
public class InAppBufferEventDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "inapp_events_buffer.db";

    private static final int DATABASE_VERSION = 1;

    public InAppBufferEventDbHelper() {
        // Components.get throws IllegalStateException unless Components.init has already run.
        super(Components.get().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids increasing and never reuses one after deletion, so ascending _id
        // follows insertion order.
        db.execSQL("CREATE TABLE TrackerEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EventMapper.COLUMN_EVENT + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so buffered events do not survive
        // an upgrade.
        db.execSQL("DROP TABLE IF EXISTS TrackerEvent");
        onCreate(db);
    }
}
