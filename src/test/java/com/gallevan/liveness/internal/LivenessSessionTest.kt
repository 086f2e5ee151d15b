/*
 * Drives LivenessActivity sessions through the stub camera. showScene sets what the camera sees,
 * startSession launches the activity with a config, and runFor advances the main looper until the
 * activity finishes. Each test reads the outcome from the static LivenessActivity.lastResult.
 * White scenes give Real, grey ones Spoof after popFakeDelayMs, and black ones Spoof after 10 s
 * with no face. Cancel, a denied permission and a capture error each give their own result.
 */
package com.gallevan.liveness.internal

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.ImageCaptureException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.liveness.capture.PhotoSaveCallback
import com.gallevan.liveness.LivenessConfig
import com.gallevan.liveness.LivenessResult
import com.google.mlkit.vision.label.ImageLabel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivenessSessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun brightSceneCapturesARealPhoto() {
        showScene(Color.WHITE)
        val activity = startSession(LivenessConfig(captureDelayMs = 500))
        activity.runFor(5_000)
        val result = LivenessActivity.lastResult as LivenessResult.Real
        // 0.96 is the threshold a DetectionResult starts with.
        assertTrue(result.confidence >= 0.96f)
        // The saved photo is 640 wide, the width of the stub camera's buffer.
        assertEquals(640, BitmapFactory.decodeFile(result.imageUri.path).width)
    }

    @Test
    fun greySceneIsASpoofAfterThePopFakeDelay() {
        showScene(Color.GRAY)
        val activity = startSession(LivenessConfig(popFakeDelayMs = 1_000))
        // runFor returns the looper time it ran, so at least 1_000 shows the spoof came no earlier
        // than popFakeDelayMs.
        assertTrue(activity.runFor(5_000) >= 1_000)
        assertEquals(LivenessResult.Spoof, LivenessActivity.lastResult)

        // A face after a moment without one: the no-face timer must not end the session first.
        showScene(Color.BLACK)
        val returning = startSession(LivenessConfig(popFakeDelayMs = 11_000))
        returning.runFor(1_000)
        showScene(Color.GRAY)
        assertTrue(returning.runFor(15_000) >= 11_000)
        assertEquals(LivenessResult.Spoof, LivenessActivity.lastResult)
    }

    @Test
    fun blackSceneIsASpoofAfterTenSecondsWithoutAFace() {
        showScene(Color.BLACK)
        val activity = startSession(LivenessConfig())
        assertTrue(activity.runFor(15_000) >= 10_000)
        assertEquals(LivenessResult.Spoof, LivenessActivity.lastResult)
    }

    @Test
    fun aDeviceLabelIsASpoofUnlessTheFaceAlreadyPasses() {
        showScene(Color.WHITE)
        val passing = startSession(LivenessConfig(shouldCapture = false))
        passing.runFor(1_000)
        // The labels go straight to onResults, bypassing the labeler. After a second of white
        // scene the face already passes, so the "Mobile phone" label does not end the session.
        passing.onResults(listOf(ImageLabel("Mobile phone", 0.9f, 0)), 0, 480, 640)
        assertFalse(passing.isFinishing)

        showScene(Color.BLACK)
        val activity = startSession(LivenessConfig())
        activity.runFor(1_000)
        // A "Person" label leaves the faceless session running. Only the later "Mobile phone" ends
        // it as Spoof, once the looper has run.
        activity.onResults(listOf(ImageLabel("Person", 0.9f, 0)), 0, 480, 640)
        assertFalse(activity.isFinishing)
        activity.onResults(listOf(ImageLabel("Mobile phone", 0.9f, 0)), 0, 480, 640)
        activity.runFor(100)
        assertTrue(activity.isFinishing)
        assertEquals(LivenessResult.Spoof, LivenessActivity.lastResult)
    }

    @Test
    fun cancelGivesCancelled() {
        showScene(Color.BLACK)
        // A black scene keeps the session from ending on its own during the 100 ms run, so Cancel
        // decides the result.
        val activity = startSession(LivenessConfig())
        compose.onNodeWithText("Cancel").performClick()
        activity.runFor(100)
        assertTrue(activity.isFinishing)
        assertEquals(LivenessResult.Cancelled, LivenessActivity.lastResult)
    }

    @Test
    fun aDeniedCameraPermissionGivesAnError() {
        val activity = startSession(LivenessConfig(), grantCamera = false)
        val request = org.robolectric.Shadows.shadowOf(activity).lastRequestedPermission
        // The test denies the permission before the activity starts, then answers its request with
        // -1, which is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        activity.runFor(100)
        assertEquals(LivenessResult.Error("Camera permission denied."), LivenessActivity.lastResult)
    }

    @Test
    fun withoutShouldCaptureABrightSceneIsVerifiedButNotCaptured() {
        showScene(Color.WHITE)
        val activity = startSession(LivenessConfig(captureDelayMs = 500, shouldCapture = false))
        activity.runFor(3_000)
        // With shouldCapture false, a verified face neither finishes the session nor stores a
        // result; only the status text changes.
        assertFalse(activity.isFinishing)
        assertNull(LivenessActivity.lastResult)
        compose.onNodeWithText("Face verified").assertExists()
    }

    @Test
    fun aCaptureErrorGivesAnError() {
        showScene(Color.BLACK)
        val activity = startSession(LivenessConfig())
        // The callback is built and failed directly, with no capture, so the file is never
        // touched. The result is checked with no looper run, so onError must set it synchronously.
        PhotoSaveCallback(activity, File("unused")).onError(ImageCaptureException(1, "disk full", null))
        assertEquals(LivenessResult.Error("Capture failed: disk full"), LivenessActivity.lastResult)
    }
}
