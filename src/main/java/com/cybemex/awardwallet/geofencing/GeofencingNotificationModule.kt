/*
 * Exposes geofencing and timed notifications to React Native under the name
 * "GeofencingNotificationAndroid". createNotifications turns each JS entry into either a
 * GeoNotification, saved in one batch through GeoNotificationManager, or a delayed display through
 * the Firebase notification manager. locationSettingsRequest checks the device location settings
 * and, when the user can fix them, opens the system dialog. It keeps the caller's promise in a
 * field so onActivityResult can settle it with true or false once the dialog closes.
 */
package com.cybemex.awardwallet.geofencing

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Handler
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.cybemex.awardwallet.geofencing.room.GeoNotification
import com.cybemex.awardwallet.notification.Notification
import io.invertase.firebase.notifications.RNFirebaseNotificationManager
import org.json.JSONObject

class GeofencingNotificationModule(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    private var context: ReactApplicationContext? = null
    /**
     * Lazy with `context!!`: init assigns context at construction, so the first use always finds
     * it set.
     */
    private val geoManager: GeoNotificationManager by lazy { GeoNotificationManager(context!!) }
    private val firebaseNotificationManager: RNFirebaseNotificationManager by lazy { RNFirebaseNotificationManager(context!!) }
    /**
     * Promise from locationSettingsRequest that is still waiting; onActivityResult reads it and
     * then clears it.
     */
    private var promise: Promise? = null


    init {
        this.context = reactContext
        // Without this registration, onActivityResult never receives the result of the settings
        // dialog.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String {
        return "GeofencingNotificationAndroid"
    }

    @ReactMethod
    fun createNotifications(notifications: ReadableArray, promise: Promise) {
        val list = ArrayList<GeoNotification>()
        // Entries that are not maps are skipped. A missing key, a wrong type or an unparsable
        // number throws inside the try, so only that entry is dropped and the rest are still
        // processed.
        notifications.toArrayList().forEach {
            if (it !is Map<*, *>) {
                return@forEach
            }
            try {
                val notificationData = it["notification"] as Map<*,*>
                val notification = Notification.fromJson(JSONObject(notificationData))
                val triggerData = it["trigger"] as Map<*,*>
                val triggerType = triggerData["type"] as String
                // Trigger types other than these two do nothing.
                when (triggerType) {
                    "geofence" -> {
                        val geofenceData = triggerData["geofence"] as Map<*, *>
                        // Coordinates and radius arrive as strings, e.g. lat "51.5" becomes 51.5,
                        // and radius "100.7" becomes 100 after toInt truncates it.
                        val latitude = (geofenceData["lat"] as String).toDouble()
                        val longitude = (geofenceData["lng"] as String).toDouble()
                        val radius = (geofenceData["radius"] as String).toDouble()
                        val locationId = geofenceData["locationId"] as String
                        list.add(GeoNotification(locationId, latitude, longitude, notification, radius.toInt()))
                    }
                    "timeInterval" -> {
                        // The interval is in seconds and must arrive as a Double, e.g. 2.9 becomes
                        // 2 after toLong, so the display is posted 2000 ms later on the calling
                        // thread's looper.
                        val interval = (triggerData["timeInterval"] as Map<*, *>)["interval"] as Double
                        val delay = interval.toLong()
                        Handler().postDelayed({
                            firebaseNotificationManager.displayNotification(notification, null)
                        }, delay * 1000)
                    }
                }
            } catch (e: Exception) {

            }
        }
        // Storage is called only when at least one geofence entry parsed.
        if (list.isNotEmpty()) {
            geoManager.addGeoNotifications(list)
        }

        // Resolves whether or not any entries were dropped, and before any timed notification has
        // fired.
        promise.resolve(null)
    }

    @ReactMethod
    fun cancelNotifications(promise: Promise) {
        geoManager.removeAllGeoNotifications()
        promise.resolve(null)
    }

    @ReactMethod
    fun locationSettingsRequest(promise: Promise) {
        // With no activity this rejects; with no context it returns without settling the promise.
        currentActivity ?: return promise.reject("E_ACTIVITY_DOES_NOT_EXIST", "No current activity")
        val context = context ?: return
        // Stored so onActivityResult can settle it if the resolution dialog is shown.
        this.promise = promise
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(createLocationRequest())
                .setAlwaysShow(true)
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(builder.build())
                .addOnCompleteListener { task ->
                    try {
                        // getResult throws ApiException when the settings check fails; if it
                        // returns, the settings already meet the request.
                        task.getResult(ApiException::class.java)
                        promise.resolve(true)
                    } catch (exception: ApiException) {
                        when (exception.statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                                // Location settings are not satisfied. But could be resolved.
                                try {
                                    val resolvable = exception as ResolvableApiException
                                    // Shows the system dialog under REQUEST_CHECK_SETTINGS; the
                                    // user's choice comes back through onActivityResult.
                                    resolvable.startResolutionForResult(context.currentActivity, REQUEST_CHECK_SETTINGS)
                                } catch (ignored: IntentSender.SendIntentException) {
                                } catch (ignored: ClassCastException) { }
                            // Both this status and any other status reject the promise with the
                            // exception.
                            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> promise.reject(exception)
                            else -> promise.reject(exception)
                        }
                    }
                }
    }

    /**
     * Only results for REQUEST_CHECK_SETTINGS settle the promise: RESULT_OK gives true,
     * RESULT_CANCELED gives false. The field is cleared after every activity result, including
     * results for other request codes.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CHECK_SETTINGS) {
            // Nothing
        } else {
            when (resultCode) {
                Activity.RESULT_OK -> promise?.resolve(true)
                Activity.RESULT_CANCELED -> promise?.resolve(false)
                else -> {}
            }
        }
        promise = null
    }

    override fun onNewIntent(intent: Intent?) {}

    /**
     * Asks for high accuracy with updates every 45000 ms and at most every 22500 ms.
     */
    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = DEFAULT_INTERVAL_DURATION
        locationRequest.fastestInterval = DEFAULT_FAST_INTERVAL_DURATION
        return locationRequest
    }

    companion object {
        private val LOG_TAG = GeofencingNotificationModule::class.java.simpleName
        /**
         * Request code that ties the settings dialog result back to this module.
         */
        private val REQUEST_CHECK_SETTINGS = 1100
        val DEFAULT_INTERVAL_DURATION: Long = 45000
        /**
         * 45000 / 2 = 22500 ms. LocationService also uses both values.
         */
        val DEFAULT_FAST_INTERVAL_DURATION = DEFAULT_INTERVAL_DURATION / 2
    }
}
