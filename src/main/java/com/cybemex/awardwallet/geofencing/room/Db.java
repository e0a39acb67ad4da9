/*
 * Room database with the one geo_notifications table. getInstance builds it lazily from the
 * application context and is synchronized, so concurrent first callers share one instance;
 * TestHost.reset nulls instance by reflection to force a new one.
 */
package com.cybemex.awardwallet.geofencing.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {GeoNotification.class}, version = 1, exportSchema = false)
public abstract class Db extends RoomDatabase {
    private static Db instance;

    public abstract GeoNotificationDao geoNotificationDao();

    /** One database per process. */
    public static synchronized Db getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), Db.class, "geo_notifications.db").build();
        }
        return instance;
    }
}
