/*
 * Runs the app end to end from command-line input. The activity starts, the notifications file's
 * JSON array goes to createNotifications, worker threads get time and the services they started
 * run, and then the device dwells at each position in turn. Posted notifications and toasts are
 * printed last.
 */
package com.cybemex.awardwallet

import android.app.NotificationManager
import android.view.ViewGroup
import com.cybemex.awardwallet.TestHost.app
import java.io.File
import org.devio.rn.splashscreen.SplashScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command: plays the host (launcher, JavaScript caller, device) on the input
 * given with -Dnotifications=FILE and -Dpositions="lat,lng ...", and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestHost.reset()
        val activity = TestHost.startMainActivity().get()
        println("MainActivity started: ${activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).javaClass.name}, " +
                "requested orientation ${activity.requestedOrientation}, splash shown ${SplashScreen.isShown()}")

        val json = JSONArray(File(System.getProperty("notifications")).readText())
        // Each element becomes the maps, lists and doubles React Native would hand over, so a
        // radius written as 100 arrives as 100.0.
        val settled = TestHost.createNotifications(*Array(json.length()) { toJava(json.get(it))!! })
        println("createNotifications: ${settled.how} ${settled.value}")
        // Gives the app's worker threads a second before the services they started are run.
        TestHost.settle()
        TestHost.runStartedServices()
        // Positions are space-separated "lat,lng" pairs: "40.0,-73.0 45,-80" dwells at 40.0, -73.0
        // and then at 45.0, -80.0. Each stay is followed by running the services it started, which
        // is where dwell notifications get posted.
        System.getProperty("positions", "").split(" ").filter { it.isNotBlank() }.forEach { position ->
            val (lat, lng) = position.split(",").map { it.toDouble() }
            println("device stays at $lat, $lng")
            TestHost.stayAt(lat, lng)
            TestHost.runStartedServices()
        }
        TestHost.idle()
        shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.forEach {
            val extras = it.notification.extras
            println("notification tag ${it.tag}, id ${it.id}: ${extras.getString("android.title")} / " +
                    "${extras.getString("android.text")}, ongoing ${it.isOngoing}")
        }
        shadowOf(app).shownToasts.forEach { println("toast: ${TestHost.field(ShadowToast::class.java, "text").get(shadowOf(it))}") }
    }

    /** A JSON value as React Native hands JavaScript's values to Java: maps, lists, doubles. */
    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
        is JSONArray -> List(value.length()) { toJava(value.get(it)) }
        is Number -> value.toDouble()
        else -> value
    }
}
