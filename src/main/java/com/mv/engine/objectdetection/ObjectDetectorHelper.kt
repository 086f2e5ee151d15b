/*
 * Wraps an ML Kit image labeler that tags a bitmap with labels and reports them to an optional
 * listener. The labeler is built at construction and rebuilt on demand by detect if it was cleared
 * or failed to build. Detection runs asynchronously: detect hands the rotated image to the
 * labeler, and the task callbacks deliver labels, elapsed time and bitmap size, or an error
 * message.
 */
package com.mv.engine.objectdetection

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

class ObjectDetectorHelper(
    val context: Context,
    val objectDetectorListener: DetectorListener?
) {
    companion object {
        const val TAG = "ObjectDetectorHelper"
    }

    /**
     * Null after a failed setup or after clearObjectDetector; detect checks it before every run.
     */
    private var imageLabeler: ImageLabeler? = null


    init {
        setupObjectDetector()
    }

    /**
     * Closes the labeler and drops the reference; the next detect call recreates it.
     */
    fun clearObjectDetector() {
        imageLabeler?.close()
        imageLabeler = null
    }

    /**
     * Labels scored under 0.5 are dropped by ML Kit; on an exception the field is not assigned and
     * the listener gets onError.
     */
    fun setupObjectDetector() {
        try {
            val options = ImageLabelerOptions.Builder()
                .setConfidenceThreshold(0.5f)
                .build()
            imageLabeler = ImageLabeling.getClient(options)
        } catch (e: Exception) {
            objectDetectorListener?.onError("Image Labeler failed to initialize. See error logs for details")
            Log.e(TAG, "MLKit failed to init: ${e.message}")
        }
    }

    fun detect(image: Bitmap, imageRotation: Int) {

        if (imageLabeler == null) {
            setupObjectDetector()
        }

        // Catches the case where the retry above also failed, so process is never called without a
        // labeler.
        if (imageLabeler == null) {
            objectDetectorListener?.onError("Detector is not initialized.")
            return
        }

        // Holds the start time until the success callback replaces it with elapsed milliseconds,
        // for example a start of 1000 and a finish at 1040 gives 40.
        var inferenceTime = SystemClock.uptimeMillis()

        val inputImage = InputImage.fromBitmap(image, imageRotation)
        // Process image for labeling
        imageLabeler?.process(inputImage)
            ?.addOnSuccessListener { labels ->
                inferenceTime = SystemClock.uptimeMillis() - inferenceTime
                objectDetectorListener?.onResults(labels, inferenceTime, image.height, image.width)
            }
            ?.addOnFailureListener { e ->
                objectDetectorListener?.onError("Error during detection: ${e.message}")
                Log.e(TAG, "Error during detection: ${e.message}")

            }
    }


    /**
     * Callers receive either the labels with timing and source size, or a readable message for a
     * setup or detection failure.
     */
    interface DetectorListener {
        fun onError(error: String)
        fun onResults(
            results: List<ImageLabel>,
            inferenceTime: Long,
            imageHeight: Int,
            imageWidth: Int
        )
    }
}
