/*
 * Keeps a stored set of location notifications in a database and turns them into dwell geofences
 * registered with Play Services, all pointing at one shared PendingIntent that targets
 * ReceiveTransitionsIntentService. Adding notifications replaces the whole stored set and then
 * starts geofencing on a background thread. Removing them cancels their posted notifications,
 * clears the store, unregisters the geofences and stops the location service. Once geofences
 * register, LocationService is started, and on Android O and later an ongoing notification offers
 * to start tracking or to open location settings.
 */
package com.cybemex.awardwallet.geofencing

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Settings.Secure
import android.util.Log
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.cybemex.awardwallet.BuildConfig
import com.cybemex.awardwallet.R
import com.cybemex.awardwallet.geofencing.room.Db
import com.cybemex.awardwallet.geofencing.room.GeoNotification
import com.cybemex.awardwallet.notification.BasicNotification

class GeoNotificationManager(private val context: Context) {

    companion object {
        private val LOG_TAG = GeoNotificationManager::class.java.simpleName

        /**
         * On Android P and later this asks LocationManager directly. Below P it reads the secure
         * LOCATION_MODE setting, defaulting to off when the setting is absent, so any mode other
         * than LOCATION_MODE_OFF counts as enabled.
         */
        fun locationServiceEnabled(context: Context): Boolean {
            return if (VERSION.SDK_INT >= VERSION_CODES.P) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isLocationEnabled

            } else {
                val mode: Int = Secure.getInt(context.contentResolver, Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF)
                mode != Secure.LOCATION_MODE_OFF
            }
        }

        // debug-only toast
        fun toast(context: Context, message: String, isShort: Boolean = true) {
            if (BuildConfig.DEBUG) {
                // Posting to the main looper lets callers on any thread show a toast. Outside
                // debug builds nothing happens.
                Handler(Looper.getMainLooper()).post(ToastRunnable(context, message, isShort))
            }
        }
    }

    val database: Db by lazy {
        Db.getInstance(context)
    }

    val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val geofencingClient = LocationServices.getGeofencingClient(context)

    /**
     * The same PendingIntent (request code 0) is used both to add and to remove geofences, so
     * removing by this intent clears every geofence this manager registered.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, ReceiveTransitionsIntentService::class.java)
        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun getGeoNotifications(ids: List<String>): List<GeoNotification> {
        return database.geoNotificationDao().findAllByIds(ids)
    }

    fun getAllGeoNotifications(): List<GeoNotification> {
        return database.geoNotificationDao().findAll()
    }

    /**
     * This replaces rather than merges: every stored row is deleted before the new list is
     * inserted, and geofencing then restarts from the stored set. An empty list leaves the store
     * empty, so startLocationService returns without registering anything.
     */
    fun addGeoNotifications(geoNotifications: List<GeoNotification>) {
        toast(context, "addGeoNotifications")

        val dao = database.geoNotificationDao()
        dao.deleteAll()
        dao.insert(geoNotifications)

        startLocationService()
    }

    fun removeAllGeoNotifications() {
        toast(context, "removeAllGeoNotifications")

        val dao = database.geoNotificationDao()
        // Each stored item's posted notification is cancelled by tag and id before the rows are
        // deleted, because the tags can no longer be read afterwards. Items whose parsed
        // notification has no tag stay on screen.
        dao.findAll().forEach { geoNotification ->
            val notification = geoNotification.parseNotification()
            if (notification.tag != null) {
                notificationManager.cancel(notification.tag, notification.id)
            }
        }
        dao.deleteAll()

        stopLocationService()
    }

    /**
     * Only geofences whose request ids match are removed; these are GeoNotification ids, as set in
     * createGeofence. Either outcome is only logged.
     */
    fun deactivateGeofences(ids: List<String>) {
        geofencingClient?.removeGeofences(ids)?.run {
            addOnSuccessListener {
                Log.i(LOG_TAG, "Geofences removed successfully")
            }
            addOnFailureListener {
                Log.i(LOG_TAG, "Geofences removed failed")
            }
        }
    }

    /**
     * Removes every geofence registered with the shared pending intent, whatever its id.
     */
    fun deactivateGeofences() {
        geofencingClient?.removeGeofences(geofencePendingIntent)?.run {
            addOnSuccessListener {
                Log.i(LOG_TAG, "Geofence stopped successfully")
            }
            addOnFailureListener {
                Log.i(LOG_TAG, "Geofence stopped failed")
            }
        }
    }

    private fun getGeofencingRequest(geofenceList: List<Geofence>): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // A device already inside a region at registration gets a dwell transition after the
            // loitering delay, not an immediate enter.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
            addGeofences(geofenceList)
        }.build()
    }

    private fun createGeofence(geoNotification: GeoNotification): Geofence {
        return Geofence.Builder().apply {
            setRequestId(geoNotification.id)
            setCircularRegion(geoNotification.lat, geoNotification.lng, geoNotification.radius)
            setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
            setExpirationDuration(Geofence.NEVER_EXPIRE)
            // Dwell fires after 15 * 1000 = 15000 ms, i.e. 15 seconds inside the circle. A
            // responsiveness of 5000 ms lets alerts arrive up to 5 seconds late.
            setLoiteringDelay(15 * 1000)
            setNotificationResponsiveness(5000)
        }.build()
    }

    /**
     * This runs on a new thread because it queries the database. If the store is empty it does
     * nothing. Otherwise it shows the activator notification first, so it appears even when
     * location is off, then stops there if location is disabled. With location on, every stored
     * item becomes a geofence in one request. showToast only controls the location-off toast;
     * retryWhenTooMany allows one recovery attempt.
     */
    fun startLocationService(showToast: Boolean = false, retryWhenTooMany: Boolean = true) {

        Thread(Runnable {
            val count = database.geoNotificationDao().count()
            if (count == 0) {
                return@Runnable
            }

            displayGeofencingActivator()

            if (!locationServiceEnabled(context)) {
                if (showToast) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, R.string.mobile_native_location_android_finder_enable_service, Toast.LENGTH_LONG).show()
                    }
                }
                return@Runnable
            }

            val items = getAllGeoNotifications()

            val geofenceList: MutableList<Geofence> = mutableListOf()
            items.forEach { item ->
                geofenceList.add(createGeofence(item))
            }

            // The list is read separately from the count, so it can be empty if the store was
            // cleared between the two queries.
            if (geofenceList.isNotEmpty()) {
                try {
                    geofencingClient?.addGeofences(getGeofencingRequest(geofenceList), geofencePendingIntent)?.run {
                        addOnSuccessListener {
                            Log.i(LOG_TAG, "Geofence started successfully")
                            // From Android O onward, a background start needs
                            // startForegroundService, and the started service must then call
                            // startForeground.
                            val intent = Intent(context, LocationService::class.java)
                            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                                context.startForegroundService(intent)
                            } else {
                                context.startService(intent)
                            }
                        }
                        // On GEOFENCE_TOO_MANY_GEOFENCES, every geofence on the shared intent is
                        // removed and the whole start runs again with retryWhenTooMany false, so
                        // there is at most one retry. Other failures are only logged.
                        addOnFailureListener { e ->
                            Log.i(LOG_TAG, "Geofence started failed")
                            // clear registered geofences and retry once
                            if (retryWhenTooMany && (e as ApiException).statusCode == GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES) {
                                geofencingClient?.removeGeofences(geofencePendingIntent)?.run {
                                    addOnSuccessListener {
                                        startLocationService(showToast, false)
                                    }
                                }
                            }
                        }
                    }
                } catch (securityException: SecurityException) {
                    // addGeofences throws SecurityException without location permission. The
                    // exception is logged and nothing is registered.
                    Log.d(LOG_TAG, "SecurityException: ${securityException.message}")
                }
            }

        }).start()
    }

    /**
     * On a worker thread this unregisters all geofences, then stops LocationService. If no running
     * service was stopped, on O and later the activator notification posted under
     * FOREGROUND_NOTIFICATION_ID is cancelled directly.
     */
    fun stopLocationService() {
        Thread(Runnable {
            deactivateGeofences()

            val intent = Intent(context, LocationService::class.java)
            val stopped = context.stopService(intent)
            if (!stopped) {
                if (VERSION.SDK_INT >= VERSION_CODES.O) {
                    notificationManager.cancel(LocationService.FOREGROUND_NOTIFICATION_ID)
                }
            }
        }).start()
    }

    /**
     * On O and later this posts an ongoing notification under the same id as LocationService's
     * foreground notification, so the active-check and stopLocationService treat both as one.
     * Unless force is true, nothing is posted while a notification with that id is shown.
     */
    fun displayGeofencingActivator(force: Boolean = false) {
        if (VERSION.SDK_INT < VERSION_CODES.O) return

        // don't display repeatedly
        if (!force && isForegroundNotificationActive()) return

        val basicNotification = BasicNotification().apply {
            setAutoCancel(false)
            setBody(context.getString(R.string.mobile_native_location_android_finder_disabled))
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setChannel("foreground_service")
            setColorized(false)
            setOngoing(true)
            setShowWhen(false)
            setTitle(context.getString(R.string.mobile_native_location_android_finder_title))
        }

        val builder = basicNotification.build(context)

        builder?.run {
            // The first action broadcasts START_LOCATION_SERVICE to BootReceiver and the second
            // opens system location settings. Both use request code 0 and flags 0. The icon is
            // resolved by name at runtime; getIdentifier yields 0 if no such drawable exists.
            val startTrackingIntent = Intent(context, BootReceiver::class.java).apply {
                action = BootReceiver.START_LOCATION_SERVICE
            }
            val locationSettingsIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

            @DrawableRes val icon = context.resources.getIdentifier("icon_notification", "drawable", context.packageName)
            addAction(icon, context.getString(R.string.mobile_native_location_android_finder_start_tracking), PendingIntent.getBroadcast(context, 0, startTrackingIntent, 0))
            addAction(icon, context.getString(R.string.mobile_location_android_location_settings_button), PendingIntent.getActivity(context, 0, locationSettingsIntent, 0))
        }

        // When BasicNotification.build returned null, neither the actions nor the notification are
        // applied.
        builder?.run { notificationManager.notify(LocationService.FOREGROUND_NOTIFICATION_ID, build()) }
    }

    @RequiresApi(VERSION_CODES.O)
    private fun isForegroundNotificationActive(): Boolean {
        if (VERSION.SDK_INT < VERSION_CODES.O) return false

        var active = false
        // Scans this app's active notifications for FOREGROUND_NOTIFICATION_ID. Tags are ignored,
        // so any notification with that id counts.
        notificationManager.activeNotifications.forEach { statusBarNotification ->
            if (statusBarNotification.id == LocationService.FOREGROUND_NOTIFICATION_ID) {
                active = true
            }
        }
        return active
    }
}
