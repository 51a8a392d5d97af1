/*
 * Shows the full-screen logo while content loads and reports when content is ready.
 */
package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.briratec.app.components.WiWiLogo
import tv.briratec.app.ui.theme.WiWiColors

/** Covers the app with the logo until [contentReady], then reports [onFinished] once. */
@Composable
fun SplashScreen(
    contentReady: Boolean,
    onFinished: () -> Unit,
) {
    // The effect restarts whenever contentReady changes. If it is already true on first
    // composition, onFinished runs right away.
    LaunchedEffect(contentReady) {
        if (contentReady) onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is 260dp and sits at the center of a screen-sized box in the background colour.
        WiWiLogo(size = 260.dp, modifier = Modifier.align(Alignment.Center))
    }
}
