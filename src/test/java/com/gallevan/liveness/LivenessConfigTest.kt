/*
 * Checks that a LivenessConfig read back from a Parcel equals the one written. The test covers
 * both the trip inside an Intent extra under "liveness_config" and a direct write read by
 * LivenessConfigCreator. Both depend on LivenessConfig's equals comparing all five values.
 */
package com.gallevan.liveness

import android.content.Intent
import android.os.Parcel
import app.liveness.parcel.LivenessConfigCreator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivenessConfigTest {
    private val config = LivenessConfig(1_500L, false, 0.8f, false, 700L)

    @Test
    fun theConfigSurvivesAnIntentsTripThroughAParcel() {
        val parcel = Parcel.obtain()
        Intent().putExtra("liveness_config", config).writeToParcel(parcel, 0)
        // Reading starts at the data position, which writing left at the end.
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel)
        assertEquals(config, intent.getParcelableExtra("liveness_config", LivenessConfig::class.java))
    }

    @Test
    fun theCreatorReadsWhatTheConfigWrites() {
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(config, LivenessConfigCreator().createFromParcel(parcel))
    }
}
