// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext());
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context.getApplicationContext());
    }
}
