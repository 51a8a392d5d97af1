/*
 * Renders a TV video card with a thumbnail, a source badge, a title and a footer, and adds D-pad
 * key handling on top of a TV Material Card. VideoCard gets the thumbnail URL from the video's
 * YouTube link through extractYouTubeVideoId and getYouTubeThumbnail. It builds the footer with
 * engagementFooterText, which formats counts through formatCompactEngagementCount and
 * compactCount. A preview key handler sees each key before the Card acts on it: callers can take
 * over Left and Down, and center or Enter presses are timed to choose between a click and a long
 * click. Two remembered states, the press start time and a handled flag, carry one press from
 * KeyDown to KeyUp.
 */
package tv.briratec.app.components

import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.util.RelativeTimeFormatter

/**
 * With no onLongClick, the preview handler lets center and Enter through, so the Card's own
 * onClick handles them. With onLongClick set, the handler consumes those keys and calls onClick or
 * onLongClick itself. The default width is 188 dp, and the height is fixed at 238 dp below.
 */
@Composable
fun VideoCard(
    video: ApiVideo,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(188.dp),
    language: String = "en",
    onLongClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onFocus: (() -> Unit)? = null,
    onLeftEdgePressed: (() -> Unit)? = null,
    onDownPressed: (() -> Boolean)? = null,
) {
    // Uptime in milliseconds of the first KeyDown of the activation press being timed, or null
    // when no press is being timed.
    var pressStartedAt by remember { mutableStateOf<Long?>(null) }
    // Set when the platform flags a hold as a long press, so that the KeyUp ending that hold is
    // swallowed instead of also clicking.
    var longPressHandled by remember { mutableStateOf(false) }
    // Null when no video id can be extracted, so the image request gets null data over the
    // background-coloured box.
    val thumbnailUrl = getYouTubeThumbnail(video.youtubeUrl)
    val cardShape = RoundedCornerShape(12.dp)
    val selectionShape = RoundedCornerShape(12.dp)
    val selectionStrokeWidth = 1.dp
    // At rest the border is a faint 1 dp line at 55% alpha. Focus turns it into a 2 dp blue line
    // and pressing into a 2 dp white line.
    val selectionStroke = BorderStroke(selectionStrokeWidth, WiWiColors.cardBorder.copy(alpha = 0.55f))
    val focusSelectionStroke = BorderStroke(2.dp, WiWiColors.blue)
    val pressedSelectionStroke = BorderStroke(2.dp, WiWiColors.white)
    // The caller's modifier comes first in the chain, and the fixed height, focus callback and key
    // handler are added after it.
    val cardModifier = modifier
        .height(238.dp)
        .onFocusChanged { if (it.isFocused) onFocus?.invoke() }
        .onPreviewKeyEvent { event ->
            // Left from a row's first card and a blocked Down are handled here, before focus moves.
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && onLeftEdgePressed != null) {
                // Returning true consumes Left, so focus does not move and the caller decides what
                // happens instead.
                onLeftEdgePressed()
                return@onPreviewKeyEvent true
            }
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onDownPressed != null) {
                // The caller's result decides: true consumes Down, false lets focus move down as
                // usual.
                return@onPreviewKeyEvent onDownPressed()
            }
            val activationKey = event.key == Key.DirectionCenter || event.key == Key.Enter
            // All other keys pass through untouched. Without a long-click callback, the activation
            // keys pass through too.
            if (!activationKey || onLongClick == null) return@onPreviewKeyEvent false
            when (event.type) {
                KeyEventType.KeyDown -> {
                    // A held key sends repeated KeyDown events, and only the first one records the
                    // start time.
                    if (pressStartedAt == null) pressStartedAt = SystemClock.uptimeMillis()
                    // isLongPress is read from the platform KeyEvent, and any failure while
                    // reading it counts as false.
                    val isLongPress = runCatching { event.nativeKeyEvent.isLongPress }.getOrDefault(false)
                    // The handled flag makes the long click fire at most once per hold, however
                    // many repeats follow.
                    if (isLongPress && !longPressHandled) {
                        longPressHandled = true
                        pressStartedAt = null
                        onLongClick()
                    }
                    // Every activation KeyDown is consumed, so the Card never starts its own click
                    // for it.
                    true
                }
                KeyEventType.KeyUp -> {
                    // The KeyUp that ends a hold already handled as a long click is swallowed, so
                    // it does not also trigger a click. The start time that the hold's later
                    // repeats recorded is cleared, so the next press is timed from its own KeyDown.
                    if (longPressHandled) {
                        longPressHandled = false
                        pressStartedAt = null
                        return@onPreviewKeyEvent true
                    }
                    // This is the timing fallback for when the platform never flagged a long
                    // press. For a KeyDown at 10000 ms and a KeyUp at 10600 ms, heldFor is 600,
                    // which is at least 550, so onLongClick runs. A KeyUp at 10300 ms gives 300,
                    // so onClick runs. With no recorded start, heldFor is 0 and onClick runs.
                    val startedAt = pressStartedAt
                    pressStartedAt = null
                    val heldFor = startedAt?.let { SystemClock.uptimeMillis() - it } ?: 0L
                    if (heldFor >= 550L) onLongClick() else onClick()
                    true
                }
                else -> true
            }
        }

    // Card.onClick handles whatever activation the preview handler lets through. The shape,
    // colour, scale and border below each vary by resting, focused and pressed state.
    Card(
        onClick = onClick,
        modifier = cardModifier,
        shape = CardDefaults.shape(
            shape = cardShape,
            focusedShape = selectionShape,
            pressedShape = selectionShape
        ),
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface.copy(alpha = 0.58f),
            contentColor = WiWiColors.textPrimary,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = WiWiColors.textPrimary
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = WiWiFocusScale.Standard,
            pressedScale = WiWiFocusScale.Pressed
        ),
        border = CardDefaults.border(
            border = Border(
                selectionStroke,
                shape = selectionShape
            ),
            focusedBorder = Border(
                focusSelectionStroke,
                shape = selectionShape
            ),
            pressedBorder = Border(
                pressedSelectionStroke,
                shape = selectionShape
            )
        ),
        interactionSource = interactionSource
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The thumbnail area takes 16:9 of the card width. At the default 188 dp width it is
            // 105.75 dp tall, leaving the rest of the 238 dp for text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(WiWiColors.background)
            ) {
                // Crop fills the whole 16:9 box and trims any image whose ratio differs.
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(thumbnailUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = video.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }

            // This box takes all height left after the thumbnail. The title column is pinned to
            // its top and the footer row to its bottom, inside the same box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(
                        start = 10.dp,
                        top = 8.dp,
                        end = 10.dp,
                        bottom = 9.dp
                    )
            ) {
                Column(
                    modifier = Modifier.align(Alignment.TopStart)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank source name falls back to "WiWi" for both the badge and the
                        // label.
                        SourceIcon(
                            iconUrl = video.source.iconUrl,
                            sourceName = video.source.name.ifBlank { "WiWi" },
                            size = 16.dp
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = video.source.name.ifBlank { "WiWi" },
                            color = WiWiColors.blue,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = WiWiTextStyle.cardMeta
                        )
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    // The title uses up to four lines and ends in an ellipsis when it is longer.
                    Text(
                        text = video.title,
                        color = WiWiColors.textPrimary,
                        style = WiWiTextStyle.cardTitle.copy(fontWeight = FontWeight.Normal),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The text is cached per video and language, with the article date preferred over
                // the YouTube date. It is not recomputed as time passes while both stay the same.
                val timeText = remember(video, language) {
                    val publishDate = video.articlePublishDate ?: video.youtubePublishDate
                    RelativeTimeFormatter.format(publishDate, language)
                }
                // Live content shows a viewer count, compilations show a view count, and
                // everything else shows the relative time.
                val footerText = engagementFooterText(video, timeText)
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank footer leaves out both the text and its leading spacer.
                    if (footerText.isNotBlank()) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = footerText,
                            color = WiWiColors.mutedText,
                            maxLines = 1,
                            style = wiWiMenuTextStyle.copy(
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }

                    // The badge follows isLive alone, independent of contentType.
                    if (video.isLive) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Box(
                            modifier = Modifier
                                .height(18.dp)
                                .background(WiWiColors.red, RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "LIVE",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 11.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a circular badge of the given size, showing the source's icon image or its initial.
 */
@Composable
private fun SourceIcon(
    iconUrl: String?,
    sourceName: String,
    size: Dp = 18.dp
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(WiWiColors.badgeSurface),
        contentAlignment = Alignment.Center
    ) {
        // With no usable icon URL, the first character of the name is shown in upper case, or "W"
        // when the name is empty.
        if (iconUrl.isNullOrBlank()) {
            Text(
                text = sourceName.firstOrNull()?.uppercase() ?: "W",
                color = WiWiColors.white,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium
            )
        } else {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(iconUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = sourceName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Builds the image URL from the extracted id and returns null when no id is found.
 */
private fun getYouTubeThumbnail(youtubeUrl: String): String? {
    val videoId = extractYouTubeVideoId(youtubeUrl)
    return if (videoId != null) {
        "https://img.youtube.com/vi/$videoId/hqdefault.jpg"
    } else {
        null
    }
}

/**
 * Hosts containing "youtu.be" use the last path segment, so "youtu.be/abc" gives "abc". Otherwise
 * a "v" query parameter wins, so "watch?v=abc" gives "abc". After that, the segment following
 * "shorts", "embed" or "live" is used, so "/shorts/abc" gives "abc". A blank input or any parse
 * failure gives null.
 */
private fun extractYouTubeVideoId(youtubeUrl: String): String? {
    if (youtubeUrl.isBlank()) return null
    return runCatching {
            val uri = Uri.parse(youtubeUrl)
            val host = uri.host?.lowercase() ?: ""
            val segments = uri.pathSegments

            when {
                host.contains("youtu.be") -> uri.lastPathSegment
                uri.getQueryParameter("v") != null -> uri.getQueryParameter("v")
                segments.contains("shorts") -> {
                    val index = segments.indexOf("shorts")
                    // Gives null when the marker is the last segment.
                    segments.getOrNull(index + 1)
                }
                segments.contains("embed") -> {
                    val index = segments.indexOf("embed")
                    segments.getOrNull(index + 1)
                }
                segments.contains("live") -> {
                    val index = segments.indexOf("live")
                    segments.getOrNull(index + 1)
                }
                else -> null
            }
        }
        .getOrNull()
}

/**
 * contentType is trimmed and lowercased before matching, so " Live " counts as live. A null
 * contentType falls through to the relative time.
 */
private fun engagementFooterText(video: ApiVideo, relativeTime: String): String {
    return when (video.contentType?.trim()?.lowercase()) {
        "live" -> {
            val viewers = formatCompactEngagementCount(video.concurrentViewers)
            // With no viewer count, the footer reads "LIVE".
            if (viewers.isBlank()) "LIVE" else "$viewers watching"
        }

        "compilation" -> {
            val views = formatCompactEngagementCount(video.viewCount)
            // With no view count, a dash stands in for the number.
            if (views.isBlank()) "— views" else "$views views"
        }

        else -> relativeTime
    }
}

/**
 * A null count gives an empty string. Negative counts are clamped to 0, and fractional values are
 * truncated by toLong.
 */
private fun formatCompactEngagementCount(value: Number?): String {
    val count = value?.toLong()?.coerceAtLeast(0L) ?: return ""
    return when {
        // Thresholds are checked from largest to smallest, so 999 stays "999" and 1000 becomes
        // "1K".
        count >= 1_000_000_000L -> count.compactCount(1_000_000_000L, "B")
        count >= 1_000_000L -> count.compactCount(1_000_000L, "M")
        count >= 1_000L -> count.compactCount(1_000L, "K")
        else -> count.toString()
    }
}

/**
 * One decimal place is kept by truncating, not rounding. For 1250000 with divisor 1000000, scaled
 * is 12, giving "1.2M". For 1999999, scaled is 19, giving "1.9M". For 1000 with divisor 1000,
 * scaled is 10 and the decimal is 0, giving "1K".
 */
private fun Long.compactCount(divisor: Long, suffix: String): String {
    val scaled = this * 10 / divisor
    val whole = scaled / 10
    val decimal = scaled % 10
    return if (decimal == 0L) "$whole$suffix" else "$whole.$decimal$suffix"
}
