/*
 * A TV button that adapts to focus. The composable draws a rounded button with a fixed height
 * whose colors, border and scale change for the focused, pressed and disabled states through the
 * tv material3 ButtonDefaults. It also adds a blue glow shadow that animates in while the button
 * is focused. The interaction source is created here and passed to Button, so the glow follows the
 * same focus that Button reacts to. The content is a centered row: optional leading text, a
 * one-line label, and an optional chevron drawn by the private arrow composable.
 */
package tv.briratec.app.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle

@Composable
fun WiWiActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingText: String? = null,
    showArrow: Boolean = true
) {
    val shape = RoundedCornerShape(14.dp)
    // remember keeps the same source across recompositions. A new source on each pass would lose
    // the collected focus state and reset the glow.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Animates the elevation between 0dp and 16dp, so the blue shadow fades in on focus and out on
    // blur rather than jumping.
    val glowElevation by animateDpAsState(
        targetValue = if (isFocused) 16.dp else 0.dp,
        label = "WiWiActionButtonGlow"
    )
    // The arrow is drawn on a Canvas and does not pick up the Button's content color. Its color is
    // therefore worked out here to match the enabled content color and the disabled content color
    // given below.
    val textColor = if (enabled) WiWiColors.white else WiWiColors.mutedText.copy(alpha = 0.55f)

    // disabledScale and focusedDisabledScale are both 1, so a disabled button never grows when
    // focus lands on it. Only enabled buttons use the focused and pressed scales.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(48.dp)
            .shadow(
                elevation = glowElevation,
                shape = shape,
                ambientColor = WiWiColors.blue,
                spotColor = WiWiColors.blue
            ),
        enabled = enabled,
        scale = ButtonDefaults.scale(
            scale = 1f,
            focusedScale = WiWiFocusScale.Standard,
            pressedScale = WiWiFocusScale.Pressed,
            disabledScale = 1f,
            focusedDisabledScale = 1f
        ),
        shape = ButtonDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
            disabledShape = shape
        ),
        colors = ButtonDefaults.colors(
            containerColor = WiWiColors.selectedSurface,
            contentColor = WiWiColors.white,
            focusedContainerColor = WiWiColors.blue,
            focusedContentColor = WiWiColors.white,
            pressedContainerColor = WiWiColors.blue.copy(alpha = 0.82f),
            pressedContentColor = WiWiColors.white,
            disabledContainerColor = WiWiColors.surface.copy(alpha = 0.4f),
            disabledContentColor = WiWiColors.mutedText.copy(alpha = 0.55f)
        ),
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, WiWiColors.blue.copy(alpha = 0.5f)),
                shape = shape
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, WiWiColors.white),
                shape = shape
            ),
            pressedBorder = Border(
                border = BorderStroke(2.dp, WiWiColors.white),
                shape = shape
            )
        ),
        interactionSource = interactionSource
    ) {
        // fillMaxWidth together with Center arrangement keeps the content centered when a caller's
        // modifier makes the button wider than its content.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer sits inside this branch, so a button without leading text has no leading
            // gap.
            if (leadingText != null) {
                Text(
                    text = leadingText,
                    style = WiWiTextStyle.buttonLeading
                )
                Spacer(modifier = Modifier.width(14.dp))
            }
            // maxLines = 1 keeps a long label from wrapping past the fixed 48dp height. The size
            // and line height override those from the shared style.
            Text(
                text = text,
                maxLines = 1,
                style = WiWiTextStyle.buttonLabel.copy(
                    fontSize = 16.5.sp,
                    lineHeight = 20.sp
                )
            )
            // When the arrow is hidden, its 12dp spacer is left out as well, so the label stays
            // centered.
            if (showArrow) {
                Spacer(modifier = Modifier.width(12.dp))
                WiWiButtonArrow(color = textColor)
            }
        }
    }
}

// Right-pointing chevron drawn as two rounded strokes meeting at the vertical center.
@Composable
private fun WiWiButtonArrow(color: Color, modifier: Modifier = Modifier) {
    // The points are fractions of the box. On an 11dp box at density 2 (22px), the first stroke
    // runs from (4.4, 3.08) to (18.48, 11). The 4.4px round caps then reach at most 2.2px past
    // each end, which stays inside 22px.
    Canvas(modifier = modifier.size(11.dp)) {
        val strokeWidth = 2.2.dp.toPx()
        val centerY = size.height / 2f
        drawLine(
            color = color,
            start = Offset(size.width * 0.20f, size.height * 0.14f),
            end = Offset(size.width * 0.84f, centerY),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        // This stroke starts at the point where the first one ended, so their round caps overlap
        // into a single rounded tip.
        drawLine(
            color = color,
            start = Offset(size.width * 0.84f, centerY),
            end = Offset(size.width * 0.20f, size.height * 0.86f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}
