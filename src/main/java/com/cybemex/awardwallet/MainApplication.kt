/*
 * Supplies React Native its host, which builds the runtime from the three packages listed here,
 * the geofencing module's package among them; TestHost.module finds that package through this same
 * host.
 */
package com.cybemex.awardwallet

import android.app.Application
import com.cybemex.awardwallet.geofencing.GeofencingNotificationPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage

class MainApplication : Application(), ReactApplication {
    /**
     * Built once with the Application instance and returned by every getReactNativeHost call.
     */
    private val reactNativeHost = object : ReactNativeHost(this) {
        // The bundle is loaded from the app's assets, with no development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> =
                listOf(MainReactPackage(), RNGestureHandlerPackage(), GeofencingNotificationPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
