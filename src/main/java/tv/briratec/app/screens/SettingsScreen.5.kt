package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle

// Content of a settings menu card: a selection marker followed by the single-line title.
@Composable
fun SettingsMenuCardContent(
    selected: Boolean,
    title: String,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 8.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker keeps its 3dp width even when transparent, so titles line up whether or not
        // their item is selected.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(14.dp)
                .background(
                    color = if (selected) WiWiColors.blue else Color.Transparent,
                    shape = RoundedCornerShape(3.dp),
                ),
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = title,
            style = WiWiTextStyle.menuItem.copy(
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            ),
            color = if (selected) WiWiColors.white else WiWiColors.mutedText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Selectable language option as a fixed-height card with title, description and a radio-style
 * mark.
 */
@Composable
private fun LanguageOptionCard(
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Only the unfocused content color and the texts drawn below are dimmed; focused and pressed
    // content colors stay at full opacity.
    val contentAlpha = if (enabled) 1f else 0.4f
    val shape = RoundedCornerShape(12.dp)
    // The card never draws a visible border, in any state.
    val transparentBorder = Border(
        border = BorderStroke(0.dp, Color.Transparent),
        shape = shape,
    )

    // A disabled card still takes focus and clicks; only the callback is skipped, so focus never
    // jumps past a disabled option.
    Card(
        onClick = {
            if (enabled) {
                onClick()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp),
        shape = CardDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
        ),
        colors = CardDefaults.colors(
            containerColor = if (selected) WiWiColors.selectedSurface else WiWiColors.surface,
            contentColor = WiWiColors.textPrimary.copy(alpha = contentAlpha),
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = WiWiColors.textPrimary,
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = 1.025f,
            pressedScale = 0.985f,
        ),
        border = CardDefaults.border(
            border = transparentBorder,
            focusedBorder = transparentBorder,
            pressedBorder = transparentBorder,
        ),
    ) {
        LanguageOptionCardContent(
            selected = selected,
            contentAlpha = contentAlpha,
            title = title,
            description = description,
        )
    }
}

@Composable
private fun LanguageOptionCardContent(
    selected: Boolean,
    contentAlpha: Float,
    title: String,
    description: String,
) {
    // 70dp card height minus 24dp vertical padding leaves 46dp, enough at font scale 1 for a 17sp
    // and a 13sp line plus 4dp spacing.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight makes the text column take all remaining width, keeping the radio mark at the
        // right edge and letting long text ellipsize.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A selected title stays fully white and ignores contentAlpha, while the description
            // below it is still dimmed.
            Text(
                text = title,
                style = WiWiTextStyle.sectionTitle.copy(lineHeight = 17.sp),
                color = if (selected) WiWiColors.white else WiWiColors.textPrimary.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = description,
                style = WiWiTextStyle.cardBody.copy(lineHeight = 13.sp),
                color = if (selected) WiWiColors.blue.copy(alpha = contentAlpha) else WiWiColors.mutedText.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Radio mark: a 16dp ring with a 2dp border leaves a 12dp interior, so the centered 8dp
        // dot sits 2dp inside the ring.
        Box(
            modifier = Modifier
                .width(16.dp)
                .height(16.dp)
                .border(
                    width = 2.dp,
                    color = if (selected) WiWiColors.blue else WiWiColors.secondaryText,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    modifier = Modifier
                        .width(8.dp)
                        .height(8.dp)
                        .background(
                            color = WiWiColors.blue,
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}
