package com.gallevan.liveness

import android.net.Uri

/**
 * Result returned to the caller after the liveness session ends.
 */
sealed class LivenessResult {

    /** The user closed the screen without completing the check. */
    data object Cancelled : LivenessResult()

    /** Something went wrong. */
    data class Error(val message: String) : LivenessResult()

    /**
     * The person is a real, live human.
     * [imageUri] points to the captured face image.
     * [confidence] is the liveness confidence.
     */
    data class Real(
        val imageUri: Uri,
        val confidence: Float
    ) : LivenessResult()

    /** A spoof/photo attack was detected. No image is returned. */
    data object Spoof : LivenessResult()
}
