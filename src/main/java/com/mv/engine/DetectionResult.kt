package com.mv.engine

import android.graphics.Rect

/**
 * What the engine finds in one frame: whether there is a face, its liveness [confidence], and its
 * box, which [updateLocation] moves into view space.
 */
class DetectionResult(
    val confidence: Float,
    val hasFace: Boolean,
    var left: Int,
    var top: Int,
    var right: Int,
    var bottom: Int,
) {
    /** The score a face must reach to pass; the caller sets it from its config. */
    var threshold: Float = 0.96F

    /**
     * Replaces all four edges with the rect's; confidence and hasFace are left as they were.
     */
    fun updateLocation(rect: Rect) {
        left = rect.left
        top = rect.top
        right = rect.right
        bottom = rect.bottom
    }
}
