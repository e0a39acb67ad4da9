// Stand-in for Google Play services location (the client library only talks to the Google Play
// services app): acts as the device's location services, on the platform LocationManager.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
