/*
 * Plays a channel's videos in an embedded YouTube player on a TV screen and shows loading, failure
 * and now-playing overlays over it. buildPlayerQueue turns the session's videos into an ordered
 * list of unique ids, using extractYouTubeVideoId, and picks the start position from the session's
 * starting video. WiWiPlayerScreen passes that list to YouTubePlayerView and turns the view's
 * callbacks (ready, video changed, error, playlist failed) into remembered state that decides
 * which overlay is visible. Remote key releases go to the same YouTubePlayerController the view
 * receives, so keys and view act on one player. All state is keyed on the session, so a new
 * session resets it.
 */
package tv.briratec.app.screens

import android.net.Uri
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.player.PlayerSession
import tv.briratec.app.player.YouTubePlayerController
import tv.briratec.app.player.YouTubePlayerView
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

@Composable
fun WiWiPlayerScreen(
    session: PlayerSession,
    onExitPlayer: () -> Unit
) {
    // Queue and controller are rebuilt only when the session changes, so recompositions keep the
    // same player.
    val queue = remember(session) { buildPlayerQueue(session) }
    val controller = remember(session) { YouTubePlayerController() }
    val playerFocusRequester = remember { FocusRequester() }

    var currentVideoIndex by remember(session) { mutableStateOf(queue.startIndex) }
    var isPlayerReady by remember(session) { mutableStateOf(false) }
    // Starts as failed when no video had a usable id, so the failure message shows at once and the
    // player view is never composed.
    var playlistFailed by remember(session) { mutableStateOf(queue.videoIds.isEmpty()) }
    var showNowPlaying by remember(session) { mutableStateOf(true) }
    // Null when the index is outside the queue, which hides the now-playing box.
    val currentVideo = queue.videoAt(currentVideoIndex)

    BackHandler(enabled = true) {
        onExitPlayer()
    }

    LaunchedEffect(session) {
        // Waits 180 ms, then requests focus so the key handler below receives remote keys;
        // runCatching keeps a failed focus request from crashing the screen.
        delay(180)
        runCatching { playerFocusRequester.requestFocus() }
    }

    // Shows the now-playing overlay for a few seconds after each video change.
    LaunchedEffect(currentVideoIndex, isPlayerReady) {
        // The effect restarts on every index or readiness change and cancels a running delay, so
        // each change gets a full 4 seconds: a change at 3 s hides the box 4 s after that change,
        // not 1 s later.
        if (isPlayerReady) {
            showNowPlaying = true
            delay(4_000)
            showNowPlaying = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerFocusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                // Remote and keyboard controls act on key release only.
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // Handled keys return true to consume the event; any other key returns false and
                // continues to other handlers, including Back.
                when (event.nativeKeyEvent.keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        controller.nextVideo()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        controller.previousVideo()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_SPACE,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        controller.togglePlayPause()
                        true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        controller.play()
                        true
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        controller.pause()
                        true
                    }
                    else -> false
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Once onPlaylistFailed fires, this removes the player view from the tree.
        if (queue.videoIds.isNotEmpty() && !playlistFailed) {
            YouTubePlayerView(
                videoIds = queue.videoIds,
                startIndex = queue.startIndex,
                controller = controller,
                modifier = Modifier.fillMaxSize(),
                onPlayerReady = {
                    isPlayerReady = true
                    playlistFailed = false
                },
                onVideoChanged = { index ->
                    if (index in queue.items.indices) {
                        // The index is a queue position, because videoIds is built from items in
                        // the same order; raising the flag together with the index change restarts
                        // the hide timer.
                        currentVideoIndex = index
                        showNowPlaying = true
                    }
                },
                onPlayerError = { _, failedIndex ->
                    if (failedIndex == currentVideoIndex) {
                        // Errors for other positions are ignored; raising the flag alone does not
                        // restart the timer, so if it already ran out the box stays until the next
                        // video change.
                        showNowPlaying = true
                    }
                },
                onPlaylistFailed = {
                    isPlayerReady = false
                    playlistFailed = true
                }
            )
        }

        // Shown until onPlayerReady or onPlaylistFailed fires.
        if (!isPlayerReady && !playlistFailed) {
            Text(
                text = "Loading channel…",
                modifier = Modifier.align(Alignment.Center),
                color = WiWiColors.mutedText,
                style = wiWiMenuTextStyle.copy(fontSize = 20.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp)
            )
        }

        // Also shown when the queue was empty from the start.
        if (playlistFailed) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "This channel has no playable videos.",
                    color = WiWiColors.white,
                    style = wiWiMenuTextStyle.copy(fontSize = 22.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp)
                )
                Spacer(modifier = Modifier.padding(top = 10.dp))
                Text(
                    text = "Press Back to return.",
                    color = WiWiColors.mutedText,
                    style = WiWiTextStyle.statusBody
                )
            }
        }

        // Hidden on failure even when a current video exists.
        if (showNowPlaying && currentVideo != null && !playlistFailed) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 28.dp, top = 24.dp)
                    .widthIn(max = 650.dp)
                    .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            ) {
                Column {
                    Text(
                        text = session.channelTitle,
                        color = WiWiColors.blue,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
                    )
                    Spacer(modifier = Modifier.padding(top = 3.dp))
                    Text(
                        text = currentVideo.title,
                        color = WiWiColors.white,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = wiWiMenuTextStyle.copy(fontSize = 18.sp, fontWeight = FontWeight.Normal, lineHeight = 23.sp)
                    )
                }
            }
        }
    }
}

/**
 * items and videoIds share one order, so an index valid for one is valid for the other; startIndex
 * is a valid item index or 0.
 */
private data class PlayerQueue(
    val items: List<PlayerQueueItem>,
    val startIndex: Int
) {
    /**
     * Computed once when the queue is built.
     */
    val videoIds: List<String> = items.map { it.videoId }

    fun videoAt(index: Int): ApiVideo? {
        // Returns null for a negative or past-the-end index instead of throwing.
        return items.getOrNull(index)?.video
    }
}

private data class PlayerQueueItem(
    val video: ApiVideo,
    val videoId: String
)

// Keeps only videos with a usable YouTube id, dropping later duplicates of the same id.
private fun buildPlayerQueue(session: PlayerSession): PlayerQueue {
    /**
     * add returns false for an id already seen, which drops that later duplicate.
     */
    val seenIds = linkedSetOf<String>()
    val items = buildList {
        session.videos.forEach { video ->
            val videoId = extractYouTubeVideoId(video.youtubeUrl)
            if (!videoId.isNullOrBlank() && seenIds.add(videoId)) {
                add(PlayerQueueItem(video = video, videoId = videoId))
            }
        }
    }

    /**
     * Becomes empty when there is no starting video or its link yields no id, so it matches no
     * item, since items only hold non-blank ids.
     */
    val startingVideoId = session.startingVideo?.youtubeUrl
        ?.let { extractYouTubeVideoId(it) }
        .orEmpty()

    /**
     * With ids [a, b, c] and starting id c the index is 2; an unmatched id gives -1, which takeIf
     * turns to null and then 0; an empty list also gives 0.
     */
    val startIndex = items
        .indexOfFirst { it.videoId == startingVideoId }
        .takeIf { it >= 0 && items.isNotEmpty() }
        ?: 0

    return PlayerQueue(
        items = items,
        startIndex = startIndex
    )
}

// Supports youtu.be links, ?v= query links, and /shorts/ and /embed/ paths.
private fun extractYouTubeVideoId(url: String): String? {
    // A blank link is rejected before parsing.
    if (url.isBlank()) return null

    // Any parse exception becomes null; a found id is cut at the first "?" or "&", trimmed, and
    // null if blank, so "youtu.be/abc" gives "abc".
    return runCatching {
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty().lowercase()
        when {
            // Checked first, so a short link uses its last path segment even when it carries a v
            // parameter.
            host.contains("youtu.be") -> uri.lastPathSegment
            uri.getQueryParameter("v") != null -> uri.getQueryParameter("v")
            // Takes the segment after "shorts": "/shorts/abc" has segments [shorts, abc] and gives
            // "abc"; a path ending at "shorts" gives null.
            uri.pathSegments.contains("shorts") -> {
                val index = uri.pathSegments.indexOf("shorts")
                uri.pathSegments.getOrNull(index + 1)
            }
            // Same rule as shorts, for the segment after "embed".
            uri.pathSegments.contains("embed") -> {
                val index = uri.pathSegments.indexOf("embed")
                uri.pathSegments.getOrNull(index + 1)
            }
            else -> null
        }
            ?.substringBefore("?")
            ?.substringBefore("&")
            ?.trim()
            ?.ifBlank { null }
    }.getOrNull()
}
