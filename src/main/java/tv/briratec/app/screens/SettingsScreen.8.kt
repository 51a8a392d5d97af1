package tv.briratec.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * Only callable inside a Column. The Row fills whatever size the caller gives the card, so the
 * card's size is set by the caller.
 */
@Composable
private fun ColumnScope.TutorialCommandCardContent(command: TutorialCommand) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(64.dp)
                .height(34.dp)
                .background(WiWiColors.badgeSurface, RoundedCornerShape(9.dp))
                .then(
                    // Hold commands get an extra outline around the key badge
                    if (command.isHold) {
                        // Uses the same 9dp corner radius as the background so the outline follows
                        // the badge edge.
                        Modifier.border(1.dp, WiWiColors.blue.copy(alpha = 0.45f), RoundedCornerShape(9.dp))
                    } else {
                        // Plain Modifier adds nothing, so non-hold badges keep only the filled
                        // background.
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The 34x20 icon is centred in the 64x34 badge, leaving 15dp on each side and 7dp
            // above and below.
            TutorialKeyIcon(
                glyph = command.glyph,
                isHold = command.isHold,
                modifier = Modifier.size(width = 34.dp, height = 20.dp),
            )
        }
        Spacer(Modifier.width(13.dp))
        // Weight gives the text the width left after the 64dp badge and 13dp gap. Without that
        // bound, long titles would not ellipsize and could push past the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = command.title,
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 15.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = command.description,
                color = WiWiColors.mutedText,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp,
                    fontWeight = FontWeight.Light,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun TutorialKeyIcon(
    glyph: TutorialGlyph,
    isHold: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        tutorialKeyIconDraw(glyph, isHold, this)
    }
}
