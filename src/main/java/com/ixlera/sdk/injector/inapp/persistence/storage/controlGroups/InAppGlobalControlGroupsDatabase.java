/*
 * Provides the process-wide Room database for control-group records, stored in the file
 * inapp_gcg_db and built once on the first request under a class-level lock.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class InAppGlobalControlGroupsDatabase extends RoomDatabase {

    private static InAppGlobalControlGroupsDatabase instance;

    public abstract InAppGlobalControlGroupsDao inAppGCGDao();

    public static synchronized InAppGlobalControlGroupsDatabase getInstance(Context context) {

        if (instance == null) {
            // Only the application context is kept by the singleton. On a schema version change
            // without a migration, the table is dropped and recreated, and the stored records are
            // lost.
            instance = Room.databaseBuilder(context.getApplicationContext(), InAppGlobalControlGroupsDatabase.class, "inapp_gcg_db")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
