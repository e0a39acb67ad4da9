/*
 * Shows a short or long toast with the given message when run, for posting to a main-thread
 * Handler.
 */
package com.cybemex.awardwallet.geofencing

import android.content.Context
import android.widget.Toast

internal class ToastRunnable(private val context: Context, private val message: String, private val isShort: Boolean = true) : Runnable {
    override fun run() {
        Toast.makeText(context, message, if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
    }
}
