/*
 * Tests LivenessSdk.start's guards and its result path on Robolectric activities. It checks that
 * start refuses first when init is missing and then when no live host is registered. It checks
 * that start launches LivenessActivity with the config as an extra and delivers the result to the
 * callback once. Without a stored result, it checks how the result code maps.
 */
package com.gallevan.liveness

import android.app.Activity
import android.net.Uri
import androidx.activity.ComponentActivity
import com.gallevan.liveness.internal.LivenessActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessSdkStartTest {
    private val results = mutableListOf<LivenessResult>()

    @Before
    fun setUp() {
        LivenessSdk.isInitialized = false
        // Field.set with a null receiver works only on a static field, which is where the object
        // keeps launcher. The second null clears the registration left by an earlier test.
        LivenessSdk::class.java.getDeclaredField("launcher").apply { isAccessible = true }.set(null, null)
    }

    private fun registeredHost(): ComponentActivity {
        // register runs on a created but not yet started host, the stage onCreate stands for in
        // the SDK's message.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        LivenessSdk.register(controller.get())
        return controller.start().resume().get()
    }

    @Test
    fun startRefusesBeforeInitThenBeforeRegister() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Each refusal reaches the callback as LivenessResult.Error instead of throwing, so all
        // three land in results in order.
        LivenessSdk.start(host) { results += it }
        LivenessSdk.isInitialized = true
        LivenessSdk.start(host) { results += it }
        // A destroyed host's registration goes with it.
        val destroyed = Robolectric.buildActivity(ComponentActivity::class.java).create()
        LivenessSdk.register(destroyed.get())
        // Destroying the only registered host drops its registration, so start on another host is
        // refused as if register never ran.
        destroyed.destroy()
        LivenessSdk.start(host) { results += it }
        assertEquals(
            listOf(
                LivenessResult.Error("Call LivenessSdk.init() with a valid API key first."),
                LivenessResult.Error("Call LivenessSdk.register(activity) in onCreate first."),
                LivenessResult.Error("Call LivenessSdk.register(activity) in onCreate first."),
            ),
            results,
        )
    }

    @Test
    fun startLaunchesTheSessionAndItsResultReachesTheCallbackOnce() {
        LivenessSdk.isInitialized = true
        val host = registeredHost()
        val config = LivenessConfig(captureDelayMs = 1_000, threshold = 0.9f)
        LivenessSdk.start(host, config) { results += it }
        val launched = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(LivenessActivity::class.java.name, launched.component!!.className)
        assertEquals(config, launched.getParcelableExtra("liveness_config", LivenessConfig::class.java))

        val real = LivenessResult.Real(Uri.parse("file:///face.jpg"), 0.97f)
        // The result travels through the static LivenessActivity.lastResult, not the intent, so
        // receiveResult passes null data.
        LivenessActivity.lastResult = real
        shadowOf(host).receiveResult(launched, Activity.RESULT_OK, null)
        // Delivering the same request a second time must not reach the callback again; results
        // holds a single entry.
        shadowOf(host).receiveResult(launched, Activity.RESULT_OK, null)
        assertEquals(listOf<LivenessResult>(real), results)
    }

    @Test
    fun withoutAStoredResultTheResultCodeDecides() {
        LivenessSdk.isInitialized = true
        val host = registeredHost()
        // This test stores no lastResult, so RESULT_OK gives Spoof and RESULT_CANCELED gives
        // Cancelled, in that order.
        for (code in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            LivenessSdk.start(host) { results += it }
            shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, code, null)
        }
        assertEquals(listOf(LivenessResult.Spoof, LivenessResult.Cancelled), results)
    }
}
