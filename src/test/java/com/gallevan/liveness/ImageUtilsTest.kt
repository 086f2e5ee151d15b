/*
 * Checks LivenessSdk's three URI helpers against a JPEG written to the cache directory. Each
 * helper gives the image with its sides swapped, uriToFile writes its copy directly into the cache
 * directory, and all three give null for a file that was never written.
 */
package com.gallevan.liveness

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun photo(): Uri {
        val file = File(context.cacheDir, "photo.jpg")
        // The photo is 640 wide and 480 tall, so each later assertion of 480 wide or 640 tall
        // shows that the helper swapped the sides.
        file.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun imagesAreTurnedAndConverted() {
        val uri = photo()
        val bitmap = LivenessSdk.uriToBitmap(context, uri)!!
        assertEquals(480 to 640, bitmap.width to bitmap.height)

        val file = LivenessSdk.uriToFile(context, uri)!!
        assertEquals(context.cacheDir, file.parentFile)
        assertEquals(480, BitmapFactory.decodeFile(file.path).width)

        // The helper's string must decode with Base64.DEFAULT and then as a whole image for this
        // to pass.
        val bytes = Base64.decode(LivenessSdk.uriToBase64(context, uri), Base64.DEFAULT)
        assertEquals(640, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).height)
    }

    @Test
    fun anUnreadableUriGivesNull() {
        // Uri.fromFile does not check that the file exists, so this gives a URI whose reads fail.
        val missing = Uri.fromFile(File(context.cacheDir, "missing.jpg"))
        assertNull(LivenessSdk.uriToBitmap(context, missing))
        assertNull(LivenessSdk.uriToFile(context, missing))
        assertNull(LivenessSdk.uriToBase64(context, missing))
    }
}
