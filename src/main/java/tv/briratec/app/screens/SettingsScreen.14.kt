package tv.briratec.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.briratec.app.R
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

@Composable
private fun AccountAvatar(photoUrl: String?) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(Color.White, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Only null falls back to the logo; an empty string still goes to AsyncImage.
        if (photoUrl != null) {
            AsyncImage(
                model = photoUrl,
                contentDescription = "Account photo",
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // No profile photo: show the Google logo instead
            Image(
                painter = painterResource(R.drawable.google_g),
                contentDescription = "Google",
                modifier = Modifier.size(32.dp)
            )
        }
    }
}

/**
 * Emits two texts and a spacer with no container of its own, so the caller's layout (e.g. a
 * Column) decides how they stack.
 */
@Composable
private fun SettingsPanelTitle(title: String, subtitle: String) {
    val titleStyle = wiWiMenuTextStyle.copy(
        fontSize = 25.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 30.sp
    )
    val subtitleStyle = wiWiMenuTextStyle.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 20.sp
    )

    Text(
        text = title,
        color = WiWiColors.Blue,
        style = titleStyle
    )
    Spacer(Modifier.height(7.dp))
    Text(
        text = subtitle,
        color = WiWiColors.MutedText,
        style = subtitleStyle
    )
}

/**
 * Trim and uppercase only for matching, so " ca" gives "Canada"; an unmatched code is returned
 * exactly as passed, so "us " stays "us ". Both "RS" and "SR" map to "Serbia".
 */
private fun wiwiCountryDisplayName(value: String): String {
    return when (value.trim().uppercase()) {
        "CA" -> "Canada"
        "RS", "SR" -> "Serbia"
        "MK" -> "Macedonia"
        else -> value
    }
}
