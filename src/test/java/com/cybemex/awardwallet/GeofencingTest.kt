/*
 * Drives the geofencing module through TestHost as JavaScript would and checks the simulated
 * device: stored rows, registered geofences, the started LocationService, posted notifications and
 * log lines. Each test starts from TestHost.reset, with fine location granted.
 */
package com.cybemex.awardwallet

import android.Manifest
import android.app.Activity
import android.location.LocationManager
import com.cybemex.awardwallet.TestHost.createNotifications
import com.cybemex.awardwallet.TestHost.geofence
import com.cybemex.awardwallet.TestHost.notification
import com.cybemex.awardwallet.TestHost.posted
import com.cybemex.awardwallet.geofencing.LocationService
import com.cybemex.awardwallet.geofencing.room.Db
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GeofencingTest {
    /**
     * A getter rather than a stored value: reset drops the database instance, so each use fetches
     * the current one.
     */
    private val dao get() = Db.getInstance(TestHost.app).geoNotificationDao()

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Peeks without consuming, so repeated checks see the same started service.
     */
    private fun startedService() = shadowOf(TestHost.app).peekNextStartedService()?.component?.className

    @Test
    fun geofencesAreStoredRegisteredAndTracked() {
        // The radius goes as a string, as from JavaScript; b takes TestHost.geofence's default
        // "100".
        val settled = createNotifications(geofence("a", "40.0", "-73.0", "150.9"), geofence("b", "41.0", "-74.0"))
        assertEquals("resolve", settled.how)
        TestHost.waitUntil { startedService() != null }
        assertEquals(LocationService::class.java.name, startedService())
        assertEquals(setOf("a", "b"), TestHost.geofences().keys)
        // Read on the native-modules thread, because Room refuses main-thread queries unless the
        // builder allows them, and Db's builder doesn't.
        val stored = TestHost.onModuleThread { dao.findAll().associateBy { it.id } }
        assertEquals(150f, stored.getValue("a").radius)
        assertEquals("Title b", stored.getValue("b").parseNotification().title)

        createNotifications(geofence("c", "42.0", "-75.0"))
        // A second call replaces the earlier set: a and b are gone and only c is stored.
        assertEquals(listOf("c"), TestHost.onModuleThread { dao.findAll().map { it.id } })
    }

    @Test
    fun withoutPermissionNothingIsRegistered() {
        shadowOf(TestHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("resolve", createNotifications(geofence("a", "40.0", "-73.0")).how)
        // The failure surfaces only as a log line under GeoNotificationManager's tag, after the
        // promise has resolved.
        TestHost.waitUntil { ShadowLog.getLogsForTag("GeoNotificationManager").any { it.msg.startsWith("SecurityException") } }
        assertTrue(TestHost.geofences().isEmpty())
        assertNull(startedService())
    }

    @Test
    fun moreGeofencesThanAllowedAreRetriedOnce() {
        // There are 101 entries, more than the test name calls allowed. Exactly two failure lines
        // are expected, the first attempt and one retry, and settle then shows that no third
        // attempt follows.
        createNotifications(*Array(101) { geofence("$it", "40.0", "-73.0") })
        val failures = { ShadowLog.getLogsForTag("GeoNotificationManager").count { it.msg == "Geofence started failed" } }
        TestHost.waitUntil { failures() == 2 }
        TestHost.settle()
        assertEquals(2, failures())
    }

    @Test
    fun timedNotificationShowsAfterWholeSecondsAndBadEntriesAreSkipped() {
        // A non-map entry and a notification without a trigger post nothing, yet the call still
        // resolves.
        val timed = mapOf("notification" to notification("t"), "trigger" to mapOf("type" to "timeInterval", "timeInterval" to mapOf("interval" to 2.5)))
        val settled = createNotifications("not a map", mapOf("notification" to notification("x")), timed)
        assertEquals("resolve", settled.how)
        // Shown at 2000 ms and not at 1999 ms: the 2.5 s interval is cut to whole seconds, giving
        // 2 s.
        TestHost.idle(1999)
        assertEquals(listOf<Any>(), posted())
        TestHost.idle(1)
        assertEquals(listOf("tag-t: Title t / Body t"), posted())
    }

    @Test
    fun dwellingShowsThatLocationsNotification() {
        createNotifications(geofence("a", "40.0", "-73.0"), geofence("b", "41.0", "-74.0"))
        TestHost.waitUntil { startedService() != null }
        TestHost.stayAt(45.0, -80.0)
        TestHost.runStartedServices()
        assertEquals(listOf<Any>(), posted())

        // 0.0003 degrees of latitude is about 33 m (111 km per degree) north of a's centre, inside
        // its default radius of 100, and far from b.
        TestHost.stayAt(40.0003, -73.0)
        TestHost.runStartedServices()
        assertEquals(listOf("tag-a: Title a / Body a"), posted())
    }

    @Test
    fun locationSettingsRequest() {
        val context = ReactApplicationContext(TestHost.app)
        val module = TestHost.module(context)
        val request = { TestHost.fromJs { module.locationSettingsRequest(it) }.also { TestHost.idle() } }
        // Rejects before any activity is resumed on the context; after onHostResume it resolves
        // true while location is on.
        assertEquals("reject", request().how)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        assertEquals(true, request().value)

        val locationManager = shadowOf(TestHost.app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(false)
        // With location off, the promise stays pending until the activity result arrives. Sending
        // the intent sender opens the location source settings, and the result, passed with
        // request code 1100, resolves true for OK and false for CANCELED.
        for ((result, resolved) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            val settled = request()
            assertNull(settled.how)
            shadowOf(activity).lastIntentSenderRequest.send()
            assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(TestHost.app).nextStartedActivity.action)
            context.onActivityResult(activity, 1100, result, null)
            assertEquals(resolved, settled.value)
        }

        // With every provider removed, fused included, the request rejects even with an activity.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused").forEach { locationManager.removeProvider(it) }
        assertEquals("reject", request().how)
    }
}
