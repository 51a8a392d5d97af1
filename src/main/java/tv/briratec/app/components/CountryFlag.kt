/*
 * Draws a country's flag filling a box of the given width and height, picking one of three sources
 * in a fixed order. A remote image URL comes first, then a bundled drawable resource, and last a
 * text emoji. The caller sets the size, and the chosen content is centered in the box.
 */
package tv.briratec.app.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.briratec.app.model.WiWiCountry

@Composable
fun CountryFlag(
    country: WiWiCountry,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Copying the property into a local val lets the null check below smart-cast it to a non-null
    // resource id.
    val localFlag = country.localFlagRes
    Box(
        modifier = modifier.size(width = width, height = height),
        contentAlignment = Alignment.Center,
    ) {
        // The branches run in order, so a non-blank URL wins even if a local drawable exists, and
        // a blank URL falls through.
        when {
            !country.flagImageUrl.isNullOrBlank() -> {
                // FillBounds stretches the image to the exact box size and ignores its aspect
                // ratio.
                AsyncImage(
                    model = country.flagImageUrl,
                    contentDescription = "Flag of ${country.displayName}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            localFlag != null -> {
                Image(
                    painter = painterResource(localFlag),
                    contentDescription = "Flag of ${country.displayName}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            else -> {
                // If there is no image source, a blank emoji turns into a globe so the box never
                // stays empty.
                Text(
                    text = country.flagEmoji.ifBlank { "🌐" },
                    fontSize = 26.sp,
                )
            }
        }
    }
}
