package tv.briratec.app.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.briratec.app.R

/** Renders the WiWi logo from the drawable resource. */
@Composable
fun WiWiLogo(modifier: Modifier = Modifier, size: Dp = 220.dp) {
    // Only the width is fixed. Fit keeps the logo's aspect ratio, so the drawn height follows from
    // that ratio.
    Image(
        painter = painterResource(R.drawable.wiwi_logo),
        contentDescription = "WiWi TV",
        modifier = modifier.width(size),
        contentScale = ContentScale.Fit,
    )
}

/**
 * The logo as a two-color outline: [outlineColor] tints a full-size layer and [fillColor]
 * tints a layer inset by [strokeWidth] drawn on top of it.
 */
@Composable
fun WiWiOutlineLogo(
    modifier: Modifier = Modifier,
    width: Dp,
    height: Dp,
    outlineColor: Color,
    fillColor: Color,
    strokeWidth: Dp = 1.dp,
    /** Opacity of the tinted outline pass. */
    outlineAlpha: Float = 0.5f,
) {
    // Box children draw in order, so the fill layer must stay second to sit on top of the outline
    // layer. Padding shrinks each side by strokeWidth: a 220x60 box with 1.dp gives a 218x58 fill
    // layer. Both layers use Crop, so a logo whose aspect ratio differs from the box is cut at the
    // edges.
    Box(modifier.width(width).height(height), contentAlignment = Alignment.Center) {
        // Full-size pass tinted with the outline color, drawn at reduced opacity.
        Image(
            painter = painterResource(R.drawable.wiwi_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = outlineAlpha,
            colorFilter = ColorFilter.tint(outlineColor),
        )
        // Smaller fill pass reveals a thin border of the accent.
        Image(
            painter = painterResource(R.drawable.wiwi_logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(strokeWidth),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.tint(fillColor),
        )
    }
}
