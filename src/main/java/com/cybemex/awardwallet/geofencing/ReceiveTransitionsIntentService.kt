/*
 * Runs on the IntentService worker thread for each geofencing intent. Error events are logged with
 * their code and dropped. For a dwell transition, the request ids of the triggering geofences
 * select stored geo notifications, and each one is parsed from its JSON and displayed through
 * React Native Firebase's notification manager.
 */
package com.cybemex.awardwallet.geofencing

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import io.invertase.firebase.notifications.RNFirebaseNotificationManager

/**
 * Receives the geofence transitions: dwelling in a region shows the stored notification of each
 * triggering location.
 */
class ReceiveTransitionsIntentService : IntentService(LOG_TAG) {
    override fun onHandleIntent(intent: Intent?) {
        val event = GeofencingEvent.fromIntent(intent)
        if (event.hasError()) {
            Log.e(LOG_TAG, "Geofencing error ${event.errorCode}")
            return
        }
        // Enter and exit transitions end here with nothing shown.
        if (event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) return

        val ids = event.triggeringGeofences.map { it.requestId }
        val notificationManager = RNFirebaseNotificationManager(this)
        GeoNotificationManager(this).getGeoNotifications(ids).forEach {
            notificationManager.displayNotification(it.parseNotification(), null)
        }
    }

    companion object {
        private val LOG_TAG = ReceiveTransitionsIntentService::class.java.simpleName
    }
}
