// Stand-in for the native liveness engine, whose library and models can't be had here: it reads the
// frame's luma. A black frame shows no face; any other frame is a face filling the frame, whose
// confidence is the mean luma / 255.
package com.mv.engine.wrappers

import android.content.res.AssetManager
import com.mv.engine.DetectionResult

class EngineWrapper(private val assetManager: AssetManager) {

    fun init(): Boolean = true

    /** [frame] is NV21; its first width x height bytes are the luma plane. */
    fun detect(frame: ByteArray, width: Int, height: Int, orientation: Int): DetectionResult {
        var sum = 0L
        for (i in 0 until width * height) sum += frame[i].toInt() and 0xFF
        val meanLuma = sum.toFloat() / (width * height)
        if (meanLuma < BLACK_LUMA) return DetectionResult(0f, false, 0, 0, 0, 0)
        return DetectionResult(meanLuma / 255f, true, 0, 0, width, height)
    }

    fun destroy() {}

    private companion object {
        /** A mean luma below this is a black (or nearly black) frame. */
        const val BLACK_LUMA = 16f
    }
}
