package app.help

import androidx.compose.foundation.pager.PagerState

/**
 * Advances the help pager by one page.
 */
suspend fun scrollToNextPage(pagerState: PagerState) {
    // Has no upper bound check; on the last page it relies on the pager clamping the target index.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
