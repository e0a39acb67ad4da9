// Stand-in for Google Play services location (the client library only talks to the Google Play
// services app): acts as the device's location services, on the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
}
