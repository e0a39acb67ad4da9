/*
 * Room entity for one watched location and its notification. Room builds rows through the empty
 * constructor and public fields, the app through the @Ignore constructor, and parseNotification
 * turns the stored JSON back into a Notification.
 */
package com.cybemex.awardwallet.geofencing.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.cybemex.awardwallet.notification.Notification;

import org.json.JSONException;
import org.json.JSONObject;

/** A location to watch and the notification to show there, stored as the JSON it came in. */
@Entity(tableName = "geo_notifications")
public class GeoNotification {
    @PrimaryKey
    @NonNull
    public String id = "";
    public double lat;
    public double lng;
    public float radius;
    public String notification;

    public GeoNotification() {
    }

    @Ignore
    public GeoNotification(@NonNull String id, double lat, double lng, Notification notification, int radius) {
        this.id = id;
        this.lat = lat;
        this.lng = lng;
        this.notification = notification.json.toString();
        // Takes a whole-number radius, so stored radii have no fraction; the tests expect 150.9 to
        // come back as 150.
        this.radius = radius;
    }

    public Notification parseNotification() throws JSONException {
        return Notification.fromJson(new JSONObject(notification));
    }
}
