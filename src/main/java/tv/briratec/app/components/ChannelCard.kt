/*
 * Renders two focusable TV channel cards for a WiWiChannel: a tall tile and a compact 48dp row.
 * Both pass their looks to the TV Material Card through its per-state colours, borders and scales,
 * show selection only through the selected flag, and send clicks straight to onClick. The compact
 * card also tracks focus itself through its own interaction source. That drives an animated
 * enlargement, a raised draw order and an outer ring, none of which the Card's built-in focus
 * styling supplies.
 */
package tv.briratec.app.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * Used only by MiniChannelCard for the 3dp ring its border modifier draws while the card is
 * focused; the Card's own focused border stays the faint 1dp one.
 */
private val MiniChannelCardFocusedBorderColor = Color(0xFFC7EEFF)

/**
 * Tall channel tile whose states come entirely from the Card defaults. Selection picks the resting
 * fill: the selected surface at 0.72 alpha, or the plain surface at 0.38. Focus replaces that fill
 * with the focus surface, adds a 3dp blue border and scales by WiWiFocusScale.Prominent. Pressing
 * gives a blue fill with a white border. A focused selected tile therefore looks like a focused
 * unselected one except for the check badge.
 */
@Composable
fun ChannelCard(
    channel: WiWiChannel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape is reused for the card and for every state's border, so the corners match in all
    // states.
    val cardShape = RoundedCornerShape(18.dp)

    Card(
        onClick = onClick,
        modifier = modifier.height(174.dp),
        shape = CardDefaults.shape(cardShape, cardShape, cardShape),
        colors = CardDefaults.colors(
            containerColor = if (selected) {
                WiWiColors.selectedSurface.copy(alpha = 0.72f)
            } else {
                WiWiColors.surface.copy(alpha = 0.38f)
            },
            contentColor = WiWiColors.textPrimary,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.blue.copy(alpha = 0.82f),
            pressedContentColor = WiWiColors.textPrimary
        ),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(1.dp, Color.Transparent), shape = cardShape),
            focusedBorder = Border(border = BorderStroke(3.dp, WiWiColors.blue), shape = cardShape),
            pressedBorder = Border(border = BorderStroke(3.dp, WiWiColors.white), shape = cardShape)
        ),
        scale = CardDefaults.scale(
            focusedScale = WiWiFocusScale.Prominent,
            pressedScale = WiWiFocusScale.Pressed
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The badge is an earlier Box child, so the title Column, which also fills the box,
            // draws above it.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(30.dp)
                        .background(WiWiColors.blue, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "✓",
                        color = WiWiColors.white,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // This horizontal padding adds to the outer 14dp, keeping the title 18dp from each
            // side edge; the text is centred on both axes.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = channel.title,
                    color = WiWiColors.textPrimary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = WiWiTextStyle.channelCardTitle
                )
            }
        }
    }
}

/**
 * A light channel card.
 * On focus it scales up and shows an accent border.
 */
@Composable
fun MiniChannelCard(
    channel: WiWiChannel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val cardShape = RoundedCornerShape(14.dp)
    // Remembered so the same source survives recomposition. It is passed to Card below, which
    // emits focus interactions into it; without that link isFocused would stay false.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Animates between 1 and 1.18 when focus changes, so a 48dp-tall card is drawn about 56.6dp
    // tall.
    val focusScale by animateFloatAsState(
        targetValue = if (isFocused) 1.18f else 1f,
        label = "MiniChannelCardFocusScale"
    )

    // The graphicsLayer scale changes drawing only, not layout, so a focused card spills over its
    // neighbours; zIndex 1 makes it draw above them. Because border comes after graphicsLayer in
    // the chain, the ring is scaled along with the card. Card's own focusedScale is set to 1, so
    // enlargement comes only from this layer, with the 0.98 pressed scale applied on top.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .zIndex(if (isFocused) 1f else 0f)
            .graphicsLayer {
                scaleX = focusScale
                scaleY = focusScale
            }
            .border(
                width = if (isFocused) 3.dp else 0.dp,
                color = if (isFocused) {
                    MiniChannelCardFocusedBorderColor
                } else {
                    Color.Transparent
                },
                shape = cardShape
            ),
        shape = CardDefaults.shape(cardShape, cardShape, cardShape),
        colors = CardDefaults.colors(
            containerColor = if (selected) {
                // The focused and pressed fills repeat this same choice, and the default and
                // focused borders are identical. Focus therefore changes nothing the Card itself
                // draws: selection alone sets the fill and how strong the faint border is, and
                // only pressing swaps in a 3dp text-coloured border.
                WiWiColors.selectedSurface
            } else {
                Color(0xFF060E18)
            },
            contentColor = WiWiColors.textPrimary,
            focusedContainerColor = if (selected) WiWiColors.selectedSurface else Color(0xFF060E18),
            focusedContentColor = WiWiColors.white,
            pressedContainerColor = if (selected) WiWiColors.selectedSurface else Color(0xFF060E18),
            pressedContentColor = WiWiColors.textPrimary
        ),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(1.dp, WiWiColors.blue.copy(alpha = if (selected) 0.4f else 0.2f)), shape = cardShape),
            focusedBorder = Border(border = BorderStroke(1.dp, WiWiColors.blue.copy(alpha = if (selected) 0.4f else 0.2f)), shape = cardShape),
            pressedBorder = Border(border = BorderStroke(3.dp, WiWiColors.textPrimary), shape = cardShape)
        ),
        scale = CardDefaults.scale(
            focusedScale = 1f,
            pressedScale = 0.98f
        ),
        interactionSource = interactionSource
    ) {
        // 12dp padding inside the 48dp height leaves 24dp of height for the centred column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Kept to one line with an ellipsis; selection makes the title bold.
                Text(
                    text = channel.title,
                    color = WiWiColors.textPrimary,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 12.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        lineHeight = 15.5.sp
                    )
                )

                // A selected card adds a 5dp gap and a 26-by-3dp blue bar under the title.
                if (selected) {
                    Spacer(modifier = Modifier.height(5.dp))
                    Box(
                        modifier = Modifier
                            .width(26.dp)
                            .height(3.dp)
                            .background(WiWiColors.blue, RoundedCornerShape(2.dp))
                    )
                }
            }
        }
    }
}
