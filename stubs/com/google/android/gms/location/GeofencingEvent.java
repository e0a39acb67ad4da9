// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** What GeofencingClient sends with a geofence's PendingIntent. */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS)) {
            // These geofences carry only their request id, with a zero region, unlike Play
            // services, whose triggering geofences keep their region.
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
