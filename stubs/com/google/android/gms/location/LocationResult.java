// Stand-in for Google Play services location (the client library only talks to the Google Play
// services app): acts as the device's location services, on the platform LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "LocationResult[" + location + "]";
    }
}
