/*
 * Hosts the React Native "AwardWallet" app in a root view that supports gesture handling, and
 * keeps phones in portrait while larger screens can rotate. It also manages a splash screen across
 * the activity's lifecycle. onCreate records the current orientation and shows the splash before
 * the superclass builds the React view. onPause and onDestroy hide the splash.
 * onConfigurationChanged compares each new orientation with the stored one and broadcasts
 * "onOrientationChanged" only when it differs.
 */
package com.cybemex.awardwallet

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    /**
     * Last orientation seen from Configuration. It is set in onCreate and updated only when
     * onConfigurationChanged detects a change.
     */
    private var orientation:Int? = null
    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun getMainComponentName(): String? {
        return "AwardWallet"
    }
    /**
     * Returns the instance of the [ReactActivityDelegate], whose root view supports gesture handling.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return object : ReactActivityDelegate(this, mainComponentName) {
            override fun createRootView(): ReactRootView {
                return RNGestureHandlerEnabledRootView(this@MainActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        orientation = this.resources.configuration.orientation
        // Screens with a diagonal under 6.5 inches are locked to portrait. Larger screens keep the
        // default orientation behaviour.
        if (!this.isTablet(windowManager)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        SplashScreen.show(this, true)
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        SplashScreen.hide(this)
        super.onPause()
    }

    override fun onDestroy() {
        SplashScreen.hide(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // If newConfig is null, the safe call yields null, which differs from a stored non-null
        // orientation. The broadcast then fires and the stored orientation becomes null.
        if (newConfig?.orientation != orientation) {
            sendBroadcast(Intent("onOrientationChanged"))
            orientation = newConfig?.orientation
            if (SplashScreen.isShown())
                SplashScreen.show(this)
        }
    }

    fun isTablet(windowManager: WindowManager): Boolean {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Sizes come from the physical dpi per axis. For example, 1080x2340 px at 440 dpi gives
        // 2.45 in by 5.32 in, so the diagonal is about 5.86 in.
        val heightInches = metrics.heightPixels / metrics.ydpi

        // Calculate the diagonal in inches
        val diagonalInches = Math.sqrt(
            ((metrics.widthPixels / metrics.xdpi * (metrics.widthPixels / metrics.xdpi)
                    + heightInches * heightInches)).toDouble()
        )
        // With that 5.86 in diagonal the check returns false, so the device counts as a phone and
        // is locked to portrait.
        return diagonalInches >= 6.5
    }

}
