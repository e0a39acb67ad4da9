/*
 * Reacts to the location providers-changed broadcast: when location services are off it calls
 * stopLocationService, otherwise startLocationService, each time on a new GeoNotificationManager;
 * other actions are ignored.
 */
package com.cybemex.awardwallet.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

class LocationProviderChangedReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
            if (!GeoNotificationManager.locationServiceEnabled(context)) {
                Log.i(LOG_TAG, "location mode off")
                GeoNotificationManager(context).stopLocationService()
            } else {
                Log.i(LOG_TAG, "location mode on")
                GeoNotificationManager(context).startLocationService()
            }
        }
    }

    companion object {
        private val LOG_TAG = LocationProviderChangedReceiver::class.java.simpleName
    }
}
