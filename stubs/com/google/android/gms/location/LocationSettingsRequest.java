// Stand-in for Google Play services location (the client library only talks to the Google Play
// services app): acts as the device's location services, on the platform LocationManager.
package com.google.android.gms.location;

/** Location settings are met when location is on; the requests themselves ask for nothing more. */
public final class LocationSettingsRequest {
    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }
        public Builder setAlwaysShow(boolean alwaysShow) { return this; }
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
