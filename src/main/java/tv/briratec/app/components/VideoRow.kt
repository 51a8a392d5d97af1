/*
 * Draws one titled horizontal strip of video cards for a TV screen. An optional header, made of a
 * label and a stretching divider, sits above a lazy row whose cards pass clicks, long clicks and
 * focus to the caller. The first card alone carries the focus requester, the left-edge handler and
 * the optional Down blocking, so it is where the caller and the row's focus restorer send focus.
 */
package tv.briratec.app.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle

/**
 * Each nullable callback left null turns the matching card behaviour off, and
 * firstItemFocusRequester lets the caller move focus into the row from outside.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun VideoRow(
    title: String,
    videos: List<ApiVideo>,
    onVideoClick: (ApiVideo) -> Unit,
    onVideoLongClick: ((ApiVideo) -> Unit)? = null,
    modifier: Modifier = Modifier,
    firstItemFocusRequester: FocusRequester? = null,
    onRowFocused: (() -> Unit)? = null,
    language: String = "en",
    onLeftEdgePressed: (() -> Unit)? = null,
    blockDownFocus: Boolean = false,
    parentListState: androidx.compose.foundation.lazy.LazyListState? = null,
    parentListIndex: Int? = null,
) {
    val listState = rememberLazyListState()
    val localFirstItemFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester wins so outside code can focus the first card; otherwise a
    // remembered local one still gives focusRestorer a fallback target.
    val actualFirstItemFocusRequester = firstItemFocusRequester ?: localFirstItemFocusRequester

    Column(modifier = modifier.fillMaxWidth()) {
        // Section title: blue label followed by a divider line.
        if (title.isNotBlank()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    text = title,
                    color = WiWiColors.blue,
                    style = WiWiTextStyle.sectionTitle,
                )
                Spacer(modifier = Modifier.width(14.dp))
                // The divider takes all width left after the text and the 14dp spacer; with bottom
                // alignment, the 4dp bottom padding lifts the 2dp line above the row's bottom
                // edge.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(bottom = 4.dp)
                        .height(2.dp)
                        .background(WiWiColors.divider),
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        LazyRow(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .focusRestorer(actualFirstItemFocusRequester)
                .focusGroup(),
            contentPadding = PaddingValues(start = 4.dp, end = 60.dp, top = 2.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            itemsIndexed(
                videos,
                key = { index, vid -> "${vid.youtubeUrl}-$index" },
            ) { index, video ->
                key(video.youtubeUrl, index, language) {
                    // Only index 0 takes the requester, so with an empty list no card carries it.
                    val thumbModifier = if (index == 0) {
                        Modifier.focusRequester(actualFirstItemFocusRequester)
                    } else Modifier
                    VideoCard(
                        video = video,
                        onClick = { onVideoClick(video) },
                        modifier = thumbModifier.width(188.dp),
                        language = language,
                        onLongClick = onVideoLongClick?.let { cb -> { cb(video) } },
                        onFocus = {
                            onRowFocused?.invoke()
                        },
                        onLeftEdgePressed = if (index == 0) onLeftEdgePressed else null,
                        // With blockDownFocus set, the first card consumes Down presses.
                        onDownPressed = if (blockDownFocus && index == 0) { { true } } else null,
                    )
                }
            }
        }
    }
}
