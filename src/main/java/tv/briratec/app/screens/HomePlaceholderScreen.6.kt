package tv.briratec.app.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.briratec.app.R
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle
import java.util.Locale

@Composable
private fun PlaceholderSection(title: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 54.dp, end = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                color = WiWiColors.white,
                style = WiWiTextStyle.pageTitle
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.home_coming_soon),
                color = WiWiColors.mutedText,
                style = WiWiTextStyle.subtitle
            )
        }
    }
}

private fun channelDisplayTitle(channel: ApiChannel, localChannelTitle: String): String {
    // The "local" id matches in any letter case.
    return if (channel.id.equals("local", ignoreCase = true)) {
        localChannelTitle
    } else {
        channel.name
    }
}

// Interleaves the shuffled videos of each channel round-robin and drops duplicate videos.
private fun buildBalancedHomeChannel(channels: List<ApiChannel>): List<ApiVideo> {
    val shuffledChannels = channels
        .filter { it.videos.isNotEmpty() }
        .shuffled()
        .map { channel -> channel.videos.shuffled() }

    // Zero when no channel has videos, which skips the loop and returns an empty list.
    val maximumVideoCount = shuffledChannels.maxOfOrNull { it.size } ?: 0
    val balancedVideos = mutableListOf<ApiVideo>()

    // Takes the index-th video of every channel in turn, e.g. channels with 3 and 1 videos give
    // A1, B1, A2, A3.
    for (index in 0 until maximumVideoCount) {
        shuffledChannels.forEach { channelVideos ->
            channelVideos.getOrNull(index)?.let { balancedVideos += it }
        }
    }

    val seenVideos = HashSet<String>()
    return balancedVideos.filter { video ->
        val key = extractYouTubeVideoId(video.youtubeUrl) ?: video.youtubeUrl
        // add returns false for a key already seen, so only the first copy of a video in
        // interleaved order is kept; links with no readable id fall back to the whole URL as key.
        seenVideos.add(key)
    }
}

private fun extractYouTubeVideoId(youtubeUrl: String): String? {
    if (youtubeUrl.isBlank()) return null
    // Any parsing failure yields null instead of throwing.
    return runCatching {
        val uri = Uri.parse(youtubeUrl)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)

        // The result is cut at the first "?" or "&", trimmed, and a blank id becomes null.
        when {
            host.contains("youtu.be") -> uri.lastPathSegment

            // Checked before the path rules, so a "v" query parameter wins over any path segment.
            uri.getQueryParameter("v") != null -> uri.getQueryParameter("v")

            uri.pathSegments.contains("shorts") -> {
                val index = uri.pathSegments.indexOf("shorts")
                uri.pathSegments.getOrNull(index + 1)
            }

            uri.pathSegments.contains("embed") -> {
                val index = uri.pathSegments.indexOf("embed")
                uri.pathSegments.getOrNull(index + 1)
            }

            else -> null
        }
            ?.substringBefore("?")
            ?.substringBefore("&")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }.getOrNull()
}

private fun buildYouTubeThumbnailUrl(youtubeUrl: String): String? {
    val videoId = extractYouTubeVideoId(youtubeUrl) ?: return null
    return "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
}

/** Returns fixed English titles for the TV News and Podcasts channels. */
private fun wiwiEnglishChannelDisplayName(channel: ApiChannel): String {
    // Trimming and lowercasing let ids like " TV-News-2" match.
    val id = channel.id.trim().lowercase(Locale.ROOT)
    return when {
        id == "tv-news" || id.startsWith("tv-news-") -> "TV News"
        id == "podcasts" || id.startsWith("podcasts-") -> "Podcasts"
        else -> channel.name
    }
}

private fun isPodcastsChannel(channel: ApiChannel): Boolean {
    val id = channel.id.trim().lowercase(Locale.ROOT)
    return id == "podcasts" || id.startsWith("podcasts-")
}
