/*
 * Compose UI for a liveness session. It collects the session's state flow into a status line drawn
 * over the caller's camera preview, with Cancel and Help at the bottom. Help sets a local helpOpen
 * flag and calls onHelpOpened. While the flag is set, a modal bottom sheet pages through the help
 * pages with Skip and Next. The session hears about the sheet only through the two help callbacks,
 * so it can pause while the sheet is up.
 */
package app.help

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The liveness screen: the camera preview, a status line, Cancel and Help, and the help sheet.
 * [onHelpOpened] and [onHelpClosed] bracket the time the sheet is open, however it is closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LivenessScreen(
    previewView: PreviewView,
    state: StateFlow<LivenessUiState>,
    onCancel: () -> Unit,
    onHelpOpened: () -> Unit,
    onHelpClosed: () -> Unit,
) {
    // collectAsState recomposes on each value the flow emits, so the status line follows the
    // session with no further wiring.
    val uiState by state.collectAsState()
    // remember keeps the flag across recompositions, but it belongs to this composable alone.
    // Outside code sees it change only through onHelpOpened and onHelpClosed.
    var helpOpen by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // The factory hands back the caller's PreviewView instead of making one, so whatever the
        // caller binds to that view is what appears here.
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // The padding before background sets the label's distance from the top, and the padding
        // after it is inner space. 0xB3 alpha makes the backing about 70% opaque black.
        Text(
            text = when (uiState.status) {
                FaceState.SEARCHING -> "Looking for your face"
                FaceState.SCANNING -> "Checking, hold still"
                FaceState.VERIFIED -> "Face verified"
            },
            color = Color.White,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp)
                .background(Color(0xB3000000), RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Row(
            modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Button(onClick = onCancel) { Text("Cancel") }
            // Only the flag changes here. The sheet itself appears on the next recomposition, when
            // the if below sees helpOpen true.
            Button(onClick = { helpOpen = true; onHelpOpened() }) { Text("Help") }
        }
    }

    // The sheet is composed only while the flag is set. Its pager state is therefore remembered
    // afresh on each opening, and reopening starts again at the first page.
    if (helpOpen) {
        val pagerState = rememberPagerState { pages.size }
        // This scope is tied to the sheet's part of the composition, so a Next scroll still
        // running is cancelled when the sheet closes.
        val scope = rememberCoroutineScope()
        // A dismiss request and the Skip button both call this one lambda. Whichever way the sheet
        // goes, the flag is cleared and onHelpClosed runs.
        val closeHelp = { helpOpen = false; onHelpClosed() }
        ModalBottomSheet(onDismissRequest = closeHelp, containerColor = Color(0xFF1C1B22)) {
            HorizontalPager(state = pagerState, pageContent = HelpBottomSheetComposables.pagerPageLambda)
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = closeHelp, content = HelpBottomSheetComposables.skipButtonLambda)
                // Scrolling a pager suspends, so Next launches scrollToNextPage in the sheet's
                // scope instead of calling it from the click handler.
                Button(onClick = { scope.launch { scrollToNextPage(pagerState) } }) { Text("Next") }
            }
        }
    }
}
