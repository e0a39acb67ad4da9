/*
 * Starts the geofencing location service on two broadcasts: boot completion and the app's own
 * START_LOCATION_SERVICE action. It ignores every other action.
 */
package com.cybemex.awardwallet.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    companion object {
        val START_LOCATION_SERVICE = "com.cybemex.awardwallet.geofencing.StartLocationService"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action as String
        if (action == Intent.ACTION_BOOT_COMPLETED || action == START_LOCATION_SERVICE) {
            GeoNotificationManager.toast(context, "BootReceiver, $action")

            // Start the location service after the device boots or when explicitly requested
            val geoNotificationManager = GeoNotificationManager(context)
            // The flag is true only for the explicit START_LOCATION_SERVICE request and false
            // after boot.
            geoNotificationManager.startLocationService(action == START_LOCATION_SERVICE)
        }
    }
}
