/*
 * Provides the composable content for a paged help sheet. One lambda draws the page at a given
 * index as a tinted circular icon badge, a title and a centered body text, stacked from the top.
 * Another draws a grey Skip label for a row slot. Both are stored as vals, so callers get the same
 * lambda instances each time.
 */
package app.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object HelpBottomSheetComposables {

    /**
     * The pager passes its page index i, which is used directly to look up pages, so the pager's
     * page count must stay within what pages holds.
     */
    internal val pagerPageLambda: @Composable PagerScope.(Int) -> Unit = { i ->
        val page = pages[i]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 96dp badge holds a 46dp icon, leaving a 25dp tinted ring on each side. Clip
            // comes before background, so the fill is drawn as a circle.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF8B5CF6).copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative for accessibility; the
                // title text below carries the meaning.
                Icon(
                    painter = painterResource(page.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                    tint = Color(0xFFB28DFF),
                )
            }
            Spacer(Modifier.height(22.dp))
            Text(
                text = page.title,
                color = Color(0xFFB28DFF),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = page.body,
                color = Color(0xFFCBD0DC),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
        }
    }

    /**
     * The RowScope receiver lets this fill a button's content slot; the label is fixed English
     * text.
     */
    internal val skipButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Skip", color = Color(0xFF8E93A1))
    }
}
