/*
 * Turns camera frames into pixel data in two passes. convertYuv420888ToNv21 packs an Image's three
 * planes into one NV21 array, and yuv420888ToBitmap reads that array back pixel by pixel to RGB,
 * clamping each channel through channel. The bitmap path holds the NV21 array and an int array the
 * size of the frame at the same time.
 */
package com.mv.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import androidx.camera.core.ImageProxy

class ImageUtilsConverter {

    /** The Y plane, then V and U interleaved (NV21), read through each plane's row and pixel strides. */
    fun convertYuv420888ToNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val (y, u, v) = image.planes
        // There is one luma byte per pixel, plus a V and a U byte for each 2×2 block. For example,
        // 640×480 gives 307200 + 153600 = 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        var out = 0
        for (row in 0 until height) {
            // The absolute get leaves each buffer's position alone, so repeated calls need no
            // rewind. Row stride steps past any padding at the end of a row.
            for (col in 0 until width) nv21[out++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
        }
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // V before U is NV21's order. The bitmap loop depends on it, reading V at chroma
                // and U at chroma + 1.
                nv21[out++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                nv21[out++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        return nv21
    }

    /** The frame as an ARGB bitmap (BT.601, full range), for the image labeler. */
    fun yuv420888ToBitmap(image: ImageProxy): Bitmap? {
        val frame = image.image ?: return null
        val width = frame.width
        val height = frame.height
        val nv21 = convertYuv420888ToNv21(frame)
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val luma = (nv21[row * width + col].toInt() and 0xFF).toFloat()
                // Two rows and two columns share each V/U pair. With width 640, pixel (row 3, col
                // 5) reads 307200 + 1×640 + 2×2 = 307844.
                val chroma = width * height + row / 2 * width + col / 2 * 2
                val v = (nv21[chroma].toInt() and 0xFF) - 128
                val u = (nv21[chroma + 1].toInt() and 0xFF) - 128
                argb[row * width + col] = Color.rgb(
                    channel(luma + 1.402f * v),
                    channel(luma - 0.344136f * u - 0.714136f * v),
                    channel(luma + 1.772f * u),
                )
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * toInt truncates toward zero before the clamp, so 254.9 gives 254 and -3.2 gives 0.
     */
    private fun channel(value: Float): Int = value.toInt().coerceIn(0, 255)
}
