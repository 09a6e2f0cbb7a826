/*
 * Gives a process-wide Room database named inapp_display_db and exposes its single DAO.
 * getInstance builds it lazily under the class lock, and later calls return the same object
 * whatever Context they pass. Version 2 data is upgraded in place; any other version gap is
 * handled by dropping and recreating the tables.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class InAppDisplayDatabase extends RoomDatabase {
    public abstract InAppDisplayDao displayDao();

    private static InAppDisplayDatabase instance;

    /**
     * Keeps only the application context, so the singleton holds no reference to the Context
     * passed in.
     */
    public static synchronized InAppDisplayDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    InAppDisplayDatabase.class,
                    "inapp_display_db")
                    .addMigrations(migration2To3)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    // Schema version 3 adds the clientId column.
    static final androidx.room.migration.Migration migration2To3 = new androidx.room.migration.Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get a NULL clientId, which the count queries can match only through
            // clientUuid.
            database.execSQL("ALTER TABLE display ADD COLUMN clientId TEXT");
        }
    };
}
