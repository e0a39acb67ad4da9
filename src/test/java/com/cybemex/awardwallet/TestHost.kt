package com.cybemex.awardwallet

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Files

/** The host's part: what the device and React Native's runtime do around the app's classes. */
object TestHost {
    /** React Native's SoLoader needs a native library folder, which Robolectric leaves null. */
    fun startMainActivity(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("lib").toString()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }
}
