package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

// Card content for a language option: selection marker, title and description.
@Composable
private fun ColumnScope.LanguageOptionCardContent(
    selected: Boolean,
    contentAlpha: Float,
    title: String,
    description: String,
) {
    // Fills the card at whatever size the caller gives it, and centers vertically so the marker
    // and text stay aligned at any card height.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle is drawn in both states, so every option reserves the same 24dp and titles
        // line up down the list. Only its fill changes with selection.
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    if (selected) WiWiColors.blue.copy(alpha = contentAlpha) else WiWiColors.badgeSurface.copy(alpha = contentAlpha),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tick uses the background color without contentAlpha, so it stays fully opaque
            // when the rest of the card is dimmed.
            if (selected) Text(
                text = "✓",
                color = WiWiColors.background,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.width(16.dp))
        Column {
            // contentAlpha is applied to each color separately, so the marker fill and both texts
            // fade together.
            Text(
                text = title,
                color = WiWiColors.textPrimary.copy(alpha = contentAlpha),
                style = wiWiMenuTextStyle.copy(fontSize = 17.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp),
            )
            Spacer(Modifier.height(2.dp))
            // Limited to one ellipsized line so a long description cannot make the card taller.
            // The title has no such limit.
            Text(
                text = description,
                color = WiWiColors.mutedText.copy(alpha = contentAlpha),
                style = wiWiMenuTextStyle.copy(fontSize = 12.sp, fontWeight = FontWeight.Light, lineHeight = 16.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
