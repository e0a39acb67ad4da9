/*
 * Starts MainActivity on simulated screens to check its orientation lock, its gesture-handler root
 * view, the splash screen and the orientation broadcast. Each test resets the host before setting
 * qualifiers, so they apply to a fresh start.
 */
package com.cybemex.awardwallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.devio.rn.splashscreen.SplashScreen
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(qualifiers: String) = TestHost.reset().let {
        RuntimeEnvironment.setQualifiers(qualifiers)
        TestHost.startMainActivity()
    }

    @Test
    fun phoneStartsInPortraitShowingSplashOverGestureRootView() {
        // A 360dp-wide screen locks to portrait, while the tablet test's 800dp width leaves
        // orientation unspecified.
        val controller = start("w360dp-h640dp-xhdpi")
        val activity = controller.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is RNGestureHandlerEnabledRootView)
        assertTrue(SplashScreen.isShown())
        controller.pause()
        assertFalse(SplashScreen.isShown())
    }

    @Test
    fun tabletIsNotLocked() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, start("w800dp-h1280dp-mdpi").get().requestedOrientation)
    }

    @Test
    fun rotationBroadcastsOnceAndShowsTheSplashAgain() {
        val controller = start("w360dp-h640dp-port-xhdpi")
        var broadcasts = 0
        TestHost.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts++ }
        }, IntentFilter("onOrientationChanged"))
        // A leading + merges landscape into the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+land")
        // The second change reports the same landscape configuration. The count staying at 1 shows
        // that a repeated orientation sends no broadcast, while the splash is shown each time.
        repeat(2) {
            controller.configurationChange(TestHost.app.resources.configuration)
            TestHost.idle()
            assertEquals(1, broadcasts)
            assertTrue(SplashScreen.isShown())
        }
    }
}
