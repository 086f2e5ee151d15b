/*
 * The help sheet's content: each page pairs a drawable with a title and a body. The list below
 * fixes the page order and, through its size, the page count of LivenessScreen's help pager.
 */
package app.help

import androidx.annotation.DrawableRes
import com.gallevan.liveness.R

/** One page of the help sheet. */
internal data class HelpPage(
    @DrawableRes val iconRes: Int,
    val title: String,
    val body: String,
)

internal val pages = listOf(
    HelpPage(
        R.drawable.ic_help_light,
        "Find good light",
        "Face a window or a lamp so that your face is evenly lit, with no strong light behind you.",
    ),
    HelpPage(
        R.drawable.ic_help_still,
        "Hold still",
        "Keep your whole face inside the frame and hold the phone steady until the check is done.",
    ),
    HelpPage(
        R.drawable.ic_help_real,
        "Show your real face",
        "The check needs a live face: a photo, a video or another screen is taken as a spoof.",
    ),
)
