/*
 * Runs LivenessSdk.init against a MockWebServer that gives one queued JSON body per request. It
 * checks that a valid key succeeds with no message and posts the key to /api/keys/validate, that
 * refusals map to their messages, and that an unreachable server gives a "Network error: "
 * message.
 */
package com.gallevan.liveness

import android.os.Looper
import androidx.activity.ComponentActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessSdkInitTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // isInitialized lives on the LivenessSdk object and outlasts a test, so each test starts
        // with it cleared.
        LivenessSdk.isInitialized = false
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** Runs init against [baseUrl] and lets the main looper run until it calls back. */
    private fun init(baseUrl: String): Pair<Boolean, String?> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var answer: Pair<Boolean, String?>? = null
        // init answers later through the callback, so the answer is captured here and the loop
        // waits for it.
        LivenessSdk.init(activity, "key-1", baseUrl) { success, message -> answer = success to message }
        val deadline = System.currentTimeMillis() + 20_000
        // The loop waits up to 20 s of real time. Each pass sleeps 20 ms for the request's thread,
        // then runs whatever init posted to the main looper. With no answer, answer!! throws and
        // the test fails.
        while (answer == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answer!!
    }

    private fun answering(json: String): String {
        // Each enqueued response answers one request, in order, and MockResponse's status defaults
        // to 200.
        server.enqueue(MockResponse().setBody(json))
        return server.url("/").toString()
    }

    @Test
    fun aValidKeyInitializesTheSdk() {
        assertEquals(true to null, init(answering("""{"valid": true}""")))
        assertTrue(LivenessSdk.isInitialized)
        val request = server.takeRequest()
        assertEquals("/api/keys/validate", request.path)
        assertEquals("key-1", JSONObject(request.body.readUtf8()).getString("key"))
    }

    @Test
    fun refusalsGiveTheirMessages() {
        // The three inits share one server, one queued answer each. "Monthly LIMIT reached" is
        // replaced by the usage-limit message, a missing reason gives "Invalid API key", and "Key
        // revoked" comes back unchanged.
        assertEquals(false to "API key usage limit exceeded.", init(answering("""{"valid": false, "reason": "Monthly LIMIT reached"}""")))
        assertEquals(false to "Invalid API key", init(answering("""{"valid": false}""")))
        assertEquals(false to "Key revoked", init(answering("""{"valid": false, "reason": "Key revoked"}""")))
        assertFalse(LivenessSdk.isInitialized)
    }

    @Test
    fun aServerThatIsDownGivesANetworkError() {
        // Starting and then shutting the server down yields a URL whose port no longer listens, so
        // the request fails to connect instead of getting an answer.
        server.start()
        val url = server.url("/").toString()
        server.shutdown()
        val (success, message) = init(url)
        assertFalse(success)
        assertTrue(message!!.startsWith("Network error: "))
    }
}
