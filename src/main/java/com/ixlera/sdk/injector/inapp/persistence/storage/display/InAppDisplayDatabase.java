package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import x3.i_2;

public abstract class InAppDisplayDatabase extends RoomDatabase {
    public abstract InAppDisplayDao displayDao();

    private static InAppDisplayDatabase instance;

    /**
     * Synchronized so that concurrent callers share one instance. The application context keeps
     * the database from holding on to an Activity.
     */
    public static synchronized InAppDisplayDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    InAppDisplayDatabase.class,
                    "inapp_display_db")
                    .b(migration2To3)
                    .e()
                    .d();
        }
        return instance;
    }

    // Schema version 3 adds the clientId column.
    static final t3.b_2 migration2To3 = new t3.b_2(2, 3) {
        @Override
        public void migrate(i_2 database) {
            // Existing rows get a NULL clientId. The column must stay nullable TEXT to pass schema
            // validation.
            database.z("ALTER TABLE display ADD COLUMN clientId TEXT");
        }
    };
}
