/*
 * Checks an API key with a backend over HTTP and turns the JSON reply into a ValidationResult.
 * validateKey blocks on the call, so it must run off the main thread, and the shared client limits
 * connect and read waits to ten seconds each.
 */
package app.liveness.capture

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object KeyValidator {

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Synchronously validates the key against the backend.
     * Call from a background thread.
     */
    fun validateKey(apiKey: String, packageName: String, baseUrl: String): ValidationResult {
        // The body names the endpoint being checked and tags the caller with the app's package
        // name.
        val bodyJson = JSONObject().apply {
            put("key", apiKey)
            put("endpoint", "/liveness/check")
            put("ip", "sdk")
            put("userAgent", "LivenessSDK-Android/$packageName")
        }.toString()

        val requestBody = bodyJson.toRequestBody("application/json".toMediaType())
        // trimEnd drops trailing slashes, so a baseUrl ending in "/" still yields a single slash
        // before the path.
        val url = "${baseUrl.trimEnd('/')}/api/keys/validate"

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .addHeader("x-internal-secret", "YOUR_INTERNAL_SECRET")
            .build()

        // Any exception, such as a timeout or malformed JSON, becomes an invalid result with
        // isLimitExceeded false.
        return try {
            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string() ?: return ValidationResult(false, "Empty response", false)
                val json = JSONObject(bodyStr)
                // A missing field means not valid, and the reason is null. The limit test is a
                // case-insensitive substring match, so "Rate Limit" sets the flag.
                val valid = json.optBoolean("valid", false)
                val reason = json.optString("reason", null)
                val limitExceeded = reason?.lowercase()?.contains("limit") == true
                ValidationResult(valid, reason, limitExceeded)
            }
        } catch (e: Exception) {
            Log.e("LivenessKeyValidator", "Validation failed: ${e.message}")
            ValidationResult(false, "Network error: ${e.message}", false)
        }
    }
}
