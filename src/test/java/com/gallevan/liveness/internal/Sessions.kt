package com.gallevan.liveness.internal

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.camera.core.CameraScene
import androidx.test.core.app.ApplicationProvider
import com.gallevan.liveness.LivenessConfig
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shows the camera a scene of one colour. */
fun showScene(color: Int) {
    // The 64×48 bitmap is scaled up to the camera's frame size, so the one colour fills every
    // frame.
    CameraScene.set(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })
}

/** Starts a liveness session as LivenessSdk.start does, with the camera permission granted. */
fun startSession(config: LivenessConfig, grantCamera: Boolean = true): LivenessActivity {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    // Clear the static result so an earlier session's result is not read as this one's.
    LivenessActivity.lastResult = null
    val intent = Intent(app, LivenessActivity::class.java).putExtra("liveness_config", config)
    return Robolectric.buildActivity(LivenessActivity::class.java, intent).setup().get()
}

/**
 * Lets the main looper's clock run in frame steps, giving the analyzer and detection threads time
 * for each frame, until the activity finishes or [limitMs] has passed; returns the time run.
 */
fun LivenessActivity.runFor(limitMs: Long): Long {
    val looper = shadowOf(Looper.getMainLooper())
    var elapsed = 0L
    while (!isFinishing && elapsed < limitMs) {
        // idleFor moves the looper clock one frame step; the sleep gives the background threads
        // real time, and idle runs what they posted back.
        looper.idleFor(Duration.ofMillis(100))
        elapsed += 100
        Thread.sleep(25)
        looper.idle()
    }
    return elapsed
}
