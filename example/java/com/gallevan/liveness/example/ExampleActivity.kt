package com.gallevan.liveness.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.gallevan.liveness.LivenessConfig
import com.gallevan.liveness.LivenessSdk

/**
 * The host app's part, as LivenessSdk's KDoc shows it: register and init in onCreate, start on a
 * click. The key server's base URL comes from the system property liveness.baseUrl.
 */
class ExampleActivity : ComponentActivity() {
    /**
     * Set once init's callback has run, whatever the outcome; ExampleLauncher waits on it before
     * clicking start.
     */
    var initAnswered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering in onCreate, as LivenessSdk's KDoc asks; start answers with an error without
        // it.
        LivenessSdk.register(this)
        val baseUrl = System.getProperty("liveness.baseUrl", LivenessSdk.DEFAULT_BASE_URL)!!
        LivenessSdk.init(this, apiKey = "YOUR_API_KEY", baseUrl = baseUrl) { success, message ->
            println("init: success=$success, message=$message")
            initAnswered = true
        }
    }

    fun onStartClicked() {
        LivenessSdk.start(this, LivenessConfig(captureDelayMs = 3000)) { result -> println("start: $result") }
    }
}
