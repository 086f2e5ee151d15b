/*
 * The run test takes the steps in the order the SDK needs them. Setting up the host registers it
 * and starts init, and start is clicked only after init has answered. The LivenessActivity is then
 * built from the exact intent the host started, its permission request is answered as granted, and
 * its result code and data go back under that same intent.
 */
package com.gallevan.liveness.example

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.gallevan.liveness.internal.LivenessActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays Android's part for the example: starts it, answers the camera permission, hands results back. */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    /** Lets the main looper's clock run, and the SDK's threads work, until [done] or 60 s. */
    private fun runUntil(done: () -> Boolean) {
        var elapsed = 0L
        while (!done() && elapsed < 60_000) {
            Thread.sleep(25)
            // Each pass sleeps 25 ms of real time but adds 100 ms of looper time to elapsed, so
            // the 60 s cap is 600 passes, about 15 s of sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            elapsed += 100
        }
    }

    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        runUntil { host.initAnswered }
        host.onStartClicked()

        val launched = shadowOf(host).nextStartedActivityForResult ?: return
        val session = Robolectric.buildActivity(LivenessActivity::class.java, launched.intent).setup().get()
        val request = shadowOf(session).lastRequestedPermission
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA)
        session.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        runUntil { session.isFinishing }
        shadowOf(host).receiveResult(launched.intent, shadowOf(session).resultCode, shadowOf(session).resultIntent)
    }
}
