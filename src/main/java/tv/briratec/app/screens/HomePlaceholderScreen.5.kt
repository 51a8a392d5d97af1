package tv.briratec.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.briratec.app.R
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle

/**
 * Centers one muted line across the full width. The 40dp end padding moves its center 20dp left of
 * the screen's center.
 */
@Composable
private fun StatusMessage(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 40.dp, top = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = WiWiColors.MutedText,
            style = WiWiTextStyle.statusBody,
        )
    }
}

@Composable
private fun ErrorSection(message: String) {
    // Uses the same 40dp end offset as StatusMessage, so both states center on the same axis.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 40.dp, top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The title always comes from home_load_error. Only the detail line below changes, and
            // it shows the caller's message as passed.
            Text(
                text = stringResource(R.string.home_load_error),
                color = WiWiColors.Warning,
                style = WiWiTextStyle.errorTitle,
            )
            Spacer(modifier = Modifier.height(9.dp))
            Text(
                text = message,
                color = WiWiColors.MutedText,
                style = WiWiTextStyle.errorBody,
            )
        }
    }
}
