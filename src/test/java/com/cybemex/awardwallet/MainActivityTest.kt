package com.cybemex.awardwallet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.devio.rn.splashscreen.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun start(qualifiers: String): ActivityController<MainActivity> {
        RuntimeEnvironment.setQualifiers(qualifiers)
        TestHost.reset()
        return TestHost.startMainActivity()
    }

    @Test
    fun phoneStartsInPortraitShowingSplashOverGestureRootView() {
        val controller = start("w360dp-h640dp-xhdpi")
        val activity = controller.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(content is RNGestureHandlerEnabledRootView)
        assertTrue(SplashScreen.isShown())

        controller.pause()
        assertFalse(SplashScreen.isShown())
    }

    @Test
    fun tabletIsNotLocked() {
        val activity = start("w800dp-h1280dp-mdpi").get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun rotationBroadcastsOnceAndShowsTheSplashAgain() {
        val controller = start("w360dp-h640dp-port-xhdpi")
        var broadcasts = 0
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts++ }
        }, IntentFilter("onOrientationChanged"))

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, broadcasts)
        assertTrue(SplashScreen.isShown())

        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, broadcasts)
    }
}
