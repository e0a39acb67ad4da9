package com.cybemex.awardwallet

import android.Manifest
import android.app.IntentService
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.HandlerThread
import android.os.Looper
import com.cybemex.awardwallet.geofencing.GeofencingNotificationModule
import com.cybemex.awardwallet.geofencing.GeofencingNotificationPackage
import com.cybemex.awardwallet.geofencing.room.Db
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.GeofencingClient
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part: what the device and React Native's runtime do around the app's classes. */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication()
    private var moduleThread: HandlerThread? = null

    /**
     * A new device: the process-wide database and registered geofences of the last one go.
     * React Native's SoLoader needs a native library folder, which Robolectric leaves null.
     */
    fun reset() {
        field(Db::class.java, "instance").set(null, null)
        field(GeofencingClient::class.java, "listener").set(null, null)
        (geofences() as MutableMap<*, *>).clear()
        (field(FusedLocationProviderClient::class.java, "listeners").get(null) as MutableMap<*, *>).clear()
        moduleThread = HandlerThread("native_modules").apply { start() }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("lib").toString()
    }

    fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /** The geofences registered on the device, by id. */
    fun geofences() = field(GeofencingClient::class.java, "watches").get(null) as Map<*, *>

    /** "tag: title / body" of each posted notification that has a tag. */
    fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
            .filter { it.tag != null }.map { "${it.tag}: ${it.notification.extras.getString("android.title")} / ${it.notification.extras.getString("android.text")}" }

    /** Starts the app as the launcher would, after reset(). */
    fun startMainActivity(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /** The module as React Native makes it from the app's registered packages. */
    fun module(context: ReactApplicationContext = ReactApplicationContext(app)) =
            (app as ReactApplication).reactNativeHost.reactInstanceManager.packages
                    .filterIsInstance<GeofencingNotificationPackage>().single().createNativeModules(context)
                    .single { it.name == "GeofencingNotificationAndroid" } as GeofencingNotificationModule

    /** Runs a call from JavaScript on React Native's native-modules thread; returns its promise. */
    fun fromJs(call: (Promise) -> Unit): Settled {
        val settled = Settled()
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled.how = method.name
            settled.value = args?.getOrNull(0)
            null
        } as Promise
        onModuleThread { call(promise) }
        return settled
    }

    fun <T> onModuleThread(block: () -> T): T {
        var result: T? = null
        android.os.Handler(moduleThread!!.looper).post { result = block() }
        shadowOf(moduleThread!!.looper).idle()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /** How the promise settled ("resolve" or "reject"), and with what; null while it hasn't. */
    class Settled { var how: String? = null; var value: Any? = null }

    fun createNotifications(vararg entries: Any) = module().let { module -> fromJs { module.createNotifications(JavaOnlyArray.from(entries.toList()), it) } }

    /** Lets time pass on the main and native-modules threads. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)
        shadowOf(moduleThread!!.looper).idle()
    }

    /** Gives the app's worker threads a second. */
    fun settle() = repeat(50) { idle(); Thread.sleep(20) }

    /** Waits for the app's worker threads, running the main looper meanwhile. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs each service that the app started, as the system would. */
    fun runStartedServices() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST") val type = Class.forName(intent.component!!.className) as Class<Service>
            val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
            if (service is IntentService) shadowOf(field(IntentService::class.java, "mServiceLooper").get(service) as Looper).idle()
        }
    }

    /** The device moves there and stays past the loitering delay. */
    fun stayAt(lat: Double, lng: Double, seconds: Long = 16) {
        val location = Location("gps").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
    }

    fun geofence(id: String, lat: String, lng: String, radius: String = "100") = mapOf(
            "notification" to notification(id),
            "trigger" to mapOf("type" to "geofence", "geofence" to mapOf("lat" to lat, "lng" to lng, "radius" to radius, "locationId" to id)))

    fun notification(id: String, tag: Boolean = true) = mapOf(
            "notificationId" to id, "title" to "Title $id", "body" to "Body $id",
            "android" to mapOf("channelId" to "locations", "autoCancel" to true) + (if (tag) mapOf("tag" to "tag-$id") else mapOf()))
}
