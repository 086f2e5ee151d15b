/*
 * Checks that an open help sheet keeps a session from finishing and that Skip lets it go on. With
 * a white scene and a 500 ms capture delay, the session stays open for 3 s while the sheet sits on
 * its second page. After Skip closes the sheet, it ends with a Real result within 3 s.
 */
package com.gallevan.liveness.internal

import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gallevan.liveness.LivenessConfig
import com.gallevan.liveness.LivenessResult
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpSheetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theOpenSheetPausesDetectionAndSkipResumesIt() {
        showScene(Color.WHITE)
        val activity = startSession(LivenessConfig(captureDelayMs = 500))
        compose.onNodeWithText("Help").performClick()
        compose.onNodeWithText("Find good light").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Hold still").assertExists()

        activity.runFor(3_000)
        // A white scene with this delay gives Real within 5 s in LivenessSessionTest, so staying
        // open here shows that detection paused.
        assertFalse(activity.isFinishing)

        compose.onNodeWithText("Skip").performClick()
        compose.onNodeWithText("Hold still").assertDoesNotExist()
        activity.runFor(3_000)
        assertTrue(LivenessActivity.lastResult is LivenessResult.Real)
    }
}
