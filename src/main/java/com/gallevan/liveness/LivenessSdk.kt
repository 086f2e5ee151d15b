/*
 * Connects a host activity to LivenessActivity and brings each liveness session's outcome back to
 * the caller. register attaches an activity-result launcher, init passes the API key to
 * SdkInitializer on an IO coroutine, and start launches the liveness screen with a LivenessConfig.
 * The launcher, a single pending callback and LivenessActivity.lastResult are shared state, so
 * register must run before start, and a second start replaces the earlier callback. The image
 * helpers load a result URI, rotate it and return it as a Bitmap, a cache JPEG or a Base64 string.
 */
package com.gallevan.liveness

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.liveness.parcel.SdkInitializer
import com.gallevan.liveness.internal.LivenessActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point for the Face Liveness SDK.
 *
 * ## Usage
 * ```kotlin
 * override fun onCreate(savedInstanceState: Bundle?) {
 *     super.onCreate(savedInstanceState)
 *     LivenessSdk.register(this)
 *     LivenessSdk.init(this, apiKey = "YOUR_API_KEY") { success, message -> }
 * }
 *
 * button.setOnClickListener {
 *     LivenessSdk.start(this, LivenessConfig(captureDelayMs = 3000)) { result ->
 *         when (result) {
 *             is LivenessResult.Real      -> imageView.setImageBitmap(LivenessSdk.uriToBitmap(this, result.imageUri))
 *             is LivenessResult.Spoof     -> toast("Spoof detected!")
 *             is LivenessResult.Cancelled -> toast("Cancelled")
 *             is LivenessResult.Error     -> toast(result.message)
 *         }
 *     }
 * }
 * ```
 */
object LivenessSdk {
    private const val TAG = "LivenessSdk"
    /**
     * Used as the baseUrl for init when the caller passes none.
     */
    const val DEFAULT_BASE_URL = "https://liveness-api.example"

    /**
     * start refuses to launch while this is false; it is not set anywhere in this object.
     */
    @JvmField
    var isInitialized: Boolean = false

    /**
     * Null until register runs, and reset to null when the registering activity is destroyed.
     */
    private var launcher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds only the latest start callback; it is cleared before being invoked, so each session is
     * reported at most once.
     */
    private var pendingCallback: ((LivenessResult) -> Unit)? = null

    /**
     * Call once in your Activity's onCreate, before any start() call.
     */
    fun register(activity: ComponentActivity) {
        // AndroidX requires this registration before the activity reaches STARTED, which is why
        // register belongs in onCreate.
        launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { activityResult ->
            val callback = pendingCallback ?: return@registerForActivityResult
            pendingCallback = null

            // A result stored by LivenessActivity takes precedence over the result code and is
            // cleared so a later session cannot reuse it.
            val lastResult = LivenessActivity.lastResult
            LivenessActivity.lastResult = null
            // Without a stored result, fall back on the activity's result code
            val result = lastResult
                ?: when (activityResult.resultCode) {
                    // With no stored result, RESULT_OK is reported as Spoof and any other code,
                    // including a back press, as Cancelled.
                    android.app.Activity.RESULT_OK -> LivenessResult.Spoof
                    else                           -> LivenessResult.Cancelled
                }

            callback.invoke(result)
        }.also { registered ->
            // Dropped with the activity that registered it, so the singleton does not keep a
            // destroyed activity or hand a result to its callback.
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && launcher === registered) {
                    launcher = null
                    pendingCallback = null
                }
            })
        }
        Log.d(TAG, "Liveness launcher registered")
    }


    fun init(
        activity: ComponentActivity,
        apiKey: String,
        baseUrl: String = DEFAULT_BASE_URL,
        callback: (success: Boolean, message: String?) -> Unit
    ) {
        // The coroutine is not tied to the activity's lifecycle, and the callback is invoked by
        // SdkInitializer rather than here.
        CoroutineScope(Dispatchers.IO).launch {
            SdkInitializer.initialize(apiKey, activity, baseUrl, callback)
        }
    }

    /**
     * Launches the liveness session.
     */
    fun start(
        activity: ComponentActivity,
        config: LivenessConfig = LivenessConfig(),
        callback: (LivenessResult) -> Unit
    ) {
        // Both checks report through the callback instead of throwing, and nothing is launched
        // when either fails.
        if (!isInitialized) {
            callback(LivenessResult.Error("Call LivenessSdk.init() with a valid API key first."))
            return
        }

        val currentLauncher = launcher
        if (currentLauncher == null) {
            callback(LivenessResult.Error("Call LivenessSdk.register(activity) in onCreate first."))
            return
        }

        // The callback is stored and any stale result is cleared before launch, so the result
        // handler in register sees only this session's outcome.
        pendingCallback = callback
        LivenessActivity.lastResult   = null

        currentLauncher.launch(
            Intent(activity, LivenessActivity::class.java).apply {
                // LivenessConfig is Parcelable, so the whole config travels in the intent under
                // this key.
                putExtra("liveness_config", config)
            }
        )
    }

    // ── Image utilities ──────────────────────────────────────────────────

    fun uriToBitmap(context: Context, uri: Uri): android.graphics.Bitmap? {
        return try {
            val stream = context.contentResolver.openInputStream(uri) ?: return null
            stream.use {
                val bitmap = BitmapFactory.decodeStream(it)
                // A negative angle rotates counterclockwise, so a 640x480 image comes back as
                // 480x640; the true argument enables filtering.
                val matrix = Matrix().apply { postRotate(-90f) }
                android.graphics.Bitmap.createBitmap(bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true)
            }
        } catch (e: Exception) {
            // Any failure, including an unreadable or undecodable stream, is logged and turned
            // into null.
            Log.e(TAG, "uriToBitmap failed: ${e.message}")
            null
        }
    }

    fun uriToFile(context: Context, uri: Uri): File? {
        return try {
            val bitmap = uriToBitmap(context, uri) ?: return null
            // The timestamp keeps repeated calls from overwriting one another; the file holds the
            // rotated bitmap at JPEG quality 100.
            val file = File(context.cacheDir, "liveness_face_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out)
            }
            file
        } catch (e: Exception) {
            Log.e(TAG, "uriToFile failed: ${e.message}")
            null
        }
    }

    fun uriToBase64(context: Context, uri: Uri): String? {
        return try {
            val bitmap = uriToBitmap(context, uri) ?: return null
            val baos   = ByteArrayOutputStream()
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, baos)
            // Base64.DEFAULT wraps the output with line breaks, so callers needing a single-line
            // string must strip them or use other flags.
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(TAG, "uriToBase64 failed: ${e.message}")
            null
        }
    }
}
