/*
 * Gives the process one Room database file, "variants_db", built lazily from the application
 * context; the synchronized getInstance means concurrent first calls build it only once.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.variant;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class VariantDatabase extends RoomDatabase {

    private static VariantDatabase instance;

    public abstract VariantDao variantDao();

    public static synchronized VariantDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(),
                VariantDatabase.class, "variants_db")
                .fallbackToDestructiveMigration()
                .build();
        }
        return instance;
    }
}
