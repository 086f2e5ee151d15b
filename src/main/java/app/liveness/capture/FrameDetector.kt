/*
 * Runs one face-detection pass over a captured frame for LivenessActivity, reading frame size,
 * orientation, scale factors and threshold from it and writing the score and result back to it.
 */
package app.liveness.capture

import android.graphics.Rect
import android.util.Log
import com.gallevan.liveness.internal.LivenessActivity

internal class FrameDetector(
    private val activity: LivenessActivity,
    private val frameBytes: ByteArray
) {
    fun detect() {
        // Set before any work and cleared in finally, so the flag drops even when detection
        // throws.
        activity.detectionInFlight = true
        try {
            val result = activity.engineWrapper.detect(
                frameBytes,
                activity.frameHeight,
                activity.frameWidth,
                activity.frameOrientation
            ).also { it.threshold = activity.config.threshold }

            // Maps the box into view coordinates; for example, left 100 with scaleX 1.5 becomes
            // 150, truncated by toInt.
            result.updateLocation(Rect(
                (result.left * activity.scaleX).toInt(),
                (result.top * activity.scaleY).toInt(),
                (result.right * activity.scaleX).toInt(),
                (result.bottom * activity.scaleY).toInt()
            ))
            activity.faceScore = result.confidence
            activity.onDetectionResult(result)

            // While paused, the score is still stored and reported; only handleFaceScore is
            // skipped.
            if (!activity.paused) {
                activity.handleFaceScore(result.confidence, result.threshold)
            }
        } catch (e: Exception) {
            Log.e("LivenessActivity", "detect error: ${e.message}")
        } finally {
            activity.detectionInFlight = false
        }
    }
}
