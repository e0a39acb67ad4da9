// Stand-in for Google Play services location (the client library only talks to the Google Play
// services app): acts as the device's location services, on the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
