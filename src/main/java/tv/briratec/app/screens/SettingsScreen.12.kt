package tv.briratec.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.briratec.app.components.WiWiActionButton
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

@Composable
private fun SettingsActionPanel(
    title: String,
    description: String,
    buttonText: String,
    warning: Boolean = false,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsPanelTitle(title, description)
        Spacer(Modifier.height(34.dp))
        // Unlike the favorites panel, this button is always enabled; any gating must happen in the
        // caller's onClick.
        WiWiActionButton(
            text = buttonText,
            onClick = onClick,
            modifier = Modifier.width(260.dp),
            enabled = true
        )
        // The 34.dp and 14.dp gaps and the note style match the favorites panel, so both panels
        // line up.
        if (warning) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "Please confirm before continuing.",
                color = WiWiColors.Warning,
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp)
            )
        }
    }
}

@Composable
private fun ClearFavoritesPanel(favoritesCount: Int, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Any count of zero or below reads as empty; a count of 1 gives "1 video", 3 gives "3
        // videos".
        val description = if (favoritesCount > 0) {
            "You have $favoritesCount video${if (favoritesCount == 1) "" else "s"} saved in My Favorites."
        } else {
            "You haven't saved any videos yet."
        }
        SettingsPanelTitle("Clear Favorites", description)
        Spacer(Modifier.height(34.dp))
        // Enabled only when at least one video is saved, matching the description above.
        WiWiActionButton(
            text = "Clear Favorites",
            onClick = onClick,
            modifier = Modifier.width(260.dp),
            enabled = favoritesCount > 0
        )
        // The irreversibility note shows under the same condition that enables the button.
        if (favoritesCount > 0) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "This can't be undone.",
                color = WiWiColors.Warning,
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp)
            )
        }
    }
}
