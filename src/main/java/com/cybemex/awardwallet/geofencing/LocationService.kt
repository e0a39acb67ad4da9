/*
 * Foreground service that requests high-accuracy fused location updates on its own HandlerThread
 * and stops itself once the geo-notification table is empty. onCreate enters the foreground first,
 * then sets up the client, manager, DAO and, on Android O and later, a providers-changed receiver,
 * and starts the worker thread before requesting updates. The isStarted flag keeps requesting and
 * removing updates paired. onDestroy quits the thread and removes the updates. It then checks the
 * count off the main thread to decide whether the foreground notification is removed or left in
 * place next to the geofencing activator.
 */
package com.cybemex.awardwallet.geofencing

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.cybemex.awardwallet.R
import com.cybemex.awardwallet.geofencing.room.GeoNotificationDao
import com.cybemex.awardwallet.notification.Action
import com.cybemex.awardwallet.notification.BasicNotification
import io.invertase.firebase.notifications.RNFirebaseBackgroundNotificationActionReceiver

class LocationService : Service() {
    /**
     * Guards against requesting updates twice or removing updates that were never requested.
     */
    private var isStarted: Boolean = false
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var workerThread: HandlerThread? = null
    private var geoManager: GeoNotificationManager? = null
    private var providerChangedReceiver: LocationProviderChangedReceiver? = null
    private var notificationDao: GeoNotificationDao? = null

    /**
     * Runs on the worker thread's looper, so the DAO count below is queried off the main thread.
     */
    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)
            Log.i(LOG_TAG, "onLocationResult: $locationResult")
            locationResult?.lastLocation?.let {
                GeoNotificationManager.toast(this@LocationService, "${it.latitude}, ${it.longitude}, ${it.accuracy}, ${it.speed}")
            }
            // A null DAO counts as zero, so the geofences are deactivated and the service stops.
            if ((notificationDao?.count() ?: 0) == 0) {
                geoManager?.deactivateGeofences()
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(LOG_TAG, "onCreate")
        // Called before any other setup so the service enters the foreground right after creation
        // on Android O and later.
        startForegroundService()
        // Reset so that startUpdatingLocation below does not return early.
        isStarted = false
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        geoManager = GeoNotificationManager(this)
        notificationDao = geoManager?.database?.geoNotificationDao()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            providerChangedReceiver = LocationProviderChangedReceiver()
            // Registered only while the service runs; onDestroy unregisters it under the same
            // version check.
            registerReceiver(providerChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
        // Started before startUpdatingLocation because its looper is passed to
        // requestLocationUpdates; with no thread the let skips the request.
        workerThread = HandlerThread(LOG_TAG).apply { start() }
        startUpdatingLocation()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(LOG_TAG, "onDestroy")

        workerThread?.quit()
        stopUpdatingLocation()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(LOG_TAG, "stopForeground")
            // Runs the DAO count off the main thread. A count of 0 removes the notification. Any
            // other count, including a null DAO (null == 0 is false), detaches the notification
            // and shows the geofencing activator.
            AsyncTask.execute {
                if (notificationDao?.count() == 0) {
                    stopForeground(true)
                } else {
                    stopForeground(false)
                    geoManager?.displayGeofencingActivator(true)
                }
            }
            if (providerChangedReceiver != null) {
                unregisterReceiver(providerChangedReceiver)
            }
        }
    }

    private fun startUpdatingLocation() {
        if (isStarted) {
            return
        }
        // Same 45000 ms and 22500 ms values as GeofencingNotificationModule.createLocationRequest.
        val request = LocationRequest()
        request.interval = GeofencingNotificationModule.DEFAULT_INTERVAL_DURATION
        request.fastestInterval = GeofencingNotificationModule.DEFAULT_FAST_INTERVAL_DURATION
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        Log.d(LOG_TAG, "start updating location: $request")
        try {
            workerThread?.let {
                fusedLocationClient?.requestLocationUpdates(request, locationCallback, it.looper)
            }
        } catch (e: SecurityException) {
            Log.d(LOG_TAG, "SecurityException: " + e.message)
            stopSelf()
        }
        isStarted = true
    }


    fun stopUpdatingLocation() {
        if (!isStarted) {
            return
        }
        Log.d(LOG_TAG, "stop updating location")
        // Removes the updates registered with this same callback instance.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        isStarted = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(LOG_TAG, "onStartCommand")
        startForegroundService()
        // START_STICKY lets the system recreate the service after it is killed; this method then
        // runs again and re-enters the foreground.
        return START_STICKY
    }

    private fun startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same id each time, so repeated calls update one notification instead of
            // adding new ones.
            startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification())
        }
    }

    /**
     * Builds an ongoing notification that does not auto-cancel, with one "locations_list" action
     * routed to the Firebase background action receiver. It returns null when notification.build
     * gives null.
     */
    private fun getForegroundNotification(): Notification? {
        val notification = BasicNotification()
        val action = Action()
        action.action = "locations_list"
        action.icon = "notification_icon"
        action.title = getString(R.string.mobile_native_location_android_finder_list)
        action.showUserInterface = true
        notification.actions = arrayOf(action)
        notification.autoCancel = false
        notification.body = getString(R.string.mobile_native_location_android_finder_enabled)
        notification.category = Notification.CATEGORY_SERVICE
        notification.channel = "foreground_service"
        notification.colorized = false
        notification.ongoing = true
        notification.showWhen = false
        notification.title = getString(R.string.mobile_native_location_android_finder_title)
        notification.backgroundReceiverClass = RNFirebaseBackgroundNotificationActionReceiver::class.java
        notification.backgroundReceiverAction = "io.invertase.firebase.notifications.BackgroundAction"
        return notification.build(this)?.build()
    }

    companion object {
        private val LOG_TAG = LocationService::class.java.simpleName
        val FOREGROUND_NOTIFICATION_ID = 120960
    }
}
