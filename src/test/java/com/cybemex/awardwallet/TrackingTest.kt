/*
 * Exercises the lifecycle around the geofences: cancelling, rebooting, switching location off and
 * on, and LocationService's foreground notification and stop. setUp registers two geofences, a
 * with a tagged notification and b with an untagged one, and waits until both are registered and
 * LocationService has started.
 */
package com.cybemex.awardwallet

import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import com.cybemex.awardwallet.TestHost.app
import com.cybemex.awardwallet.TestHost.createNotifications
import com.cybemex.awardwallet.TestHost.geofence
import com.cybemex.awardwallet.geofencing.BootReceiver
import com.cybemex.awardwallet.geofencing.GeoNotificationManager
import com.cybemex.awardwallet.geofencing.LocationService
import com.cybemex.awardwallet.geofencing.room.Db
import com.cybemex.awardwallet.notification.Notification
import io.invertase.firebase.notifications.RNFirebaseNotificationManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className
    private fun started() = shadowOf(app).nextStartedService?.component?.className

    @Before
    fun setUp() {
        TestHost.reset()
        // plus replaces b's notification entry with one that has no tag.
        createNotifications(geofence("a", "40.0", "-73.0"), geofence("b", "41.0", "-74.0").plus(
                "notification" to TestHost.notification("b", tag = false)))
        TestHost.waitUntil { TestHost.geofences().size == 2 && started() == LocationService::class.java.name }
    }

    @Test
    fun cancelRemovesTaggedNotificationsRowsGeofencesAndService() {
        // Both are posted directly so the cancel can be seen to remove only the tagged one; b
        // stays, under id "b".hashCode(), which is 98.
        listOf(TestHost.notification("a"), TestHost.notification("b", tag = false)).forEach {
            RNFirebaseNotificationManager(app).displayNotification(Notification.fromJson(JSONObject(it)), null)
        }
        val module = TestHost.module()
        assertEquals("resolve", TestHost.fromJs { module.cancelNotifications(it) }.how)
        TestHost.waitUntil { stopped() == LocationService::class.java.name }
        assertEquals(listOf("b".hashCode()), notifications.activeNotifications.map { it.id })
        // Counted on the native-modules thread, since Db doesn't allow main-thread queries.
        assertEquals(0, TestHost.onModuleThread { Db.getInstance(app).geoNotificationDao().count() })
        assertTrue(TestHost.geofences().isEmpty())

        // After a cancel, a boot finds nothing to restore: no geofences, no LocationService and no
        // foreground notification.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestHost.settle()
        assertTrue(TestHost.geofences().isEmpty() && started() == null && notifications.getNotification(LocationService.FOREGROUND_NOTIFICATION_ID) == null)
    }

    @Test
    fun bootRegistersAgainAndStartRequestWithLocationOffShowsToast() {
        // This reset clears the geofences and the database instance, but the rows setUp stored
        // remain, so boot registers both again and starts LocationService.
        TestHost.reset()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestHost.waitUntil { TestHost.geofences().size == 2 && started() == LocationService::class.java.name }

        // With location off, a start request shows the enable-service toast and registers nothing.
        TestHost.reset()
        locationManager.setLocationEnabled(false)
        BootReceiver().onReceive(app, Intent(BootReceiver.START_LOCATION_SERVICE))
        TestHost.waitUntil { ShadowToast.showedToast(app.getString(R.string.mobile_native_location_android_finder_enable_service)) }
        assertTrue(TestHost.geofences().isEmpty())
    }

    @Test
    fun locationSwitchStopsAndStartsTracking() {
        // A providers-changed broadcast with location off stops LocationService and drops the
        // geofences; the same broadcast after switching location on brings both back.
        locationManager.setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestHost.waitUntil { stopped() == LocationService::class.java.name && TestHost.geofences().isEmpty() }
        locationManager.setLocationEnabled(true)
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        TestHost.waitUntil { TestHost.geofences().size == 2 && started() == LocationService::class.java.name }
    }

    @Test
    fun serviceTracksStopsWhenEmptyAndLeavesTheActivator() {
        val intent = Intent(app, LocationService::class.java)
        // Started directly, the service runs in the foreground with an ongoing notification
        // holding a single button titled with the list string.
        val controller = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1)
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(foreground.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.mobile_native_location_android_finder_list), foreground.actions.single().title)

        // After destroy, the same notification id shows the activator, which has two buttons.
        controller.destroy()
        val id = LocationService.FOREGROUND_NOTIFICATION_ID
        TestHost.waitUntil { notifications.getNotification(id)?.actions?.size == 2 }
        val activator = notifications.getNotification(id)
        // Without an argument, an activator already shown is left as it is; with true it is posted
        // again, giving a new notification object.
        GeoNotificationManager(app).displayGeofencingActivator()
        assertSame(activator, notifications.getNotification(id))
        GeoNotificationManager(app).displayGeofencingActivator(true)
        assertNotSame(activator, notifications.getNotification(id))

        // Created but not started. With every row deleted, the next location update makes it stop
        // itself, even with zero seconds of stay.
        val emptied = Robolectric.buildService(LocationService::class.java, intent).create().get()
        TestHost.onModuleThread { Db.getInstance(app).geoNotificationDao().deleteAll() }
        TestHost.stayAt(40.0, -73.0, 0)
        TestHost.waitUntil { shadowOf(emptied).isStoppedBySelf }
    }
}
