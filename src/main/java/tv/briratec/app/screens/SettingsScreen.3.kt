package tv.briratec.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiMenuTextStyle

@Composable
private fun RegionPanel(
    selectedCountry: WiWiCountry,
    onChangeRegion: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Choose your content region.",
            color = WiWiColors.mutedText,
            style = WiWiMenuTextStyle.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 20.sp
            )
        )

        // Wider gap separates the description from the labelled card below.
        Spacer(Modifier.height(24.dp))

        Text(
            text = "Content region",
            color = WiWiColors.blue,
            style = WiWiMenuTextStyle.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 19.sp
            )
        )

        Spacer(Modifier.height(10.dp))

        RegionChangeCard(
            country = selectedCountry,
            onClick = { onChangeRegion() }
        )
    }
}

// Draws a left-pointing arrow across the canvas.
private fun DrawScope.continueToWiWiCard(foregroundColor: Color) {
    // Converted from dp, so line thickness scales with screen density.
    val stroke = 2.2.dp.toPx()
    val midY = size.height / 2f

    // Shaft runs right to left at mid height, from 82% to 22% of the width.
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.82f, midY),
        end = Offset(size.width * 0.22f, midY),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )

    // Both barbs start at the tip (22% width) and end at 47% width, 0.23 of the height either side
    // of midY, so they mirror each other; on a 100×100 canvas they reach (47, 27) and (47, 73).
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.22f, midY),
        end = Offset(size.width * 0.47f, size.height * 0.27f),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )

    // Must stay symmetric with the barb above; change 0.27 and 0.73 together.
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.22f, midY),
        end = Offset(size.width * 0.47f, size.height * 0.73f),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )
}
