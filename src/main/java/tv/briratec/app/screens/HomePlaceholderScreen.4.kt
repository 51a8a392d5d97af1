package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.ui.theme.WiWiColors

// The hero banner on the home placeholder screen and the thumbnail card it lays
// out eight times. Thumbnail addresses come from buildYouTubeThumbnailUrl, which
// is declared elsewhere in this file.
@Composable
private fun HomeHeroBanner(videos: List<ApiVideo>) {
    // The overlay comes after the Row in this Box, so it is drawn on top of the thumbnails.
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        val bannerHeight = 115.2.dp
        // Use Row with equal weights so total width fills the container exactly
        Row(
            modifier = Modifier.fillMaxWidth().height(bannerHeight),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Always lays out eight slots. Past the end of videos, getOrNull gives null, so a
            // short list leaves blank surface-coloured cards and an empty list still fills the
            // row. Videos beyond the eighth are not shown.
            for (i in 0 until 8) {
                val video = videos.getOrNull(i)
                // Weight 1f splits the width evenly: a 960dp container gives eight 120dp cards.
                HeroThumbnailCard(
                    video = video,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }

        // Gradient overlay: bottom 40dp fading to background
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(40.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, WiWiColors.background),
                    ),
                ),
        )
    }
}

@Composable
private fun HeroThumbnailCard(
    video: ApiVideo?,
    modifier: Modifier = Modifier,
) {
    // Keyed on video, so the URL is rebuilt only when that slot's video changes.
    val thumbnailUrl = remember(video) {
        video?.let { buildYouTubeThumbnailUrl(it.youtubeUrl) }
    }
    Box(
        modifier = modifier
            .background(WiWiColors.surface),
    ) {
        // A null video or a blank URL draws no image, leaving only the surface background.
        if (!thumbnailUrl.isNullOrBlank()) {
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = video?.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
