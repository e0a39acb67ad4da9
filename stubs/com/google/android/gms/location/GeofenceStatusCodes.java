// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
}
