package com.gallevan.liveness

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * SDK level configuration
 * @property captureDelayMs Delay in milliseconds before a real face is captured. Defaults to 3000ms.
 * @property shouldCapture If true, SDK captures and returns images for real faces.
 * @property threshold Threshold value for the liveness (1 - 0.0f) Defaults to 0.96F
 * @property detectScreens If false, SDK does not detect screens.
 * @property popFakeDelayMs Delay in milliseconds before pops up the fake alert view.
 */
@Parcelize
@Keep
data class LivenessConfig(
    val captureDelayMs: Long = 3000L,
    val shouldCapture: Boolean = true,
    val threshold: Float = 0.96F,
    val detectScreens: Boolean = true,
    val popFakeDelayMs: Long = 2000L
) : Parcelable
