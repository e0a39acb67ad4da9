// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

/** Location settings are met when location is on; the requests themselves ask for nothing more. */
public final class LocationSettingsRequest {
    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }
        public Builder setAlwaysShow(boolean alwaysShow) { return this; }
        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
