package app.liveness.parcel

import android.util.Log
import androidx.activity.ComponentActivity
import app.liveness.capture.KeyValidator
import com.gallevan.liveness.LivenessSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SdkInitializer {

    private const val TAG = "LivenessSdk"

    /**
     * Validates the API key against the backend.
     * On success: sets LivenessSdk.isInitialized = true
     * On failure: delivers a friendly error message via [callback].
     *
     * Must be called from a coroutine.
     */
    suspend fun initialize(
        apiKey: String,
        activity: ComponentActivity,
        baseUrl: String,
        callback: (isValid: Boolean, errorMessage: String?) -> Unit
    ) {
        val httpClient = KeyValidator.httpClient
        val packageName = activity.packageName

        // Runs on the calling coroutine's dispatcher, and the HTTP call blocks, so the caller must
        // already be off the main thread.
        val result = KeyValidator.validateKey(apiKey, packageName, baseUrl)

        // The callback and the flag write always happen on the main thread, whichever branch is
        // taken.
        withContext(Dispatchers.Main) {
            when {
                result.isValid -> {
                    LivenessSdk.isInitialized = true
                    Log.d(TAG, "Liveness SDK initialized")
                    callback(true, null)
                }
                // The limit case is checked only after validity, so a valid result whose reason
                // mentions a limit still succeeds.
                result.isLimitExceeded -> {
                    callback(false, "API key usage limit exceeded.")
                }
                else -> {
                    // A null reason from the backend falls back to a generic message.
                    callback(false, result.reason ?: "Invalid API key")
                }
            }
        }
    }
}
