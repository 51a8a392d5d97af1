/*
 * Builds the home screen's lazy list with one row per channel, keyed by channel id. Every row
 * shares the same focus and favorite state holders, which the caller owns and passes in as
 * MutableState objects. Each row's callbacks close over that row's index and write into these
 * holders. What one row records, the other rows read on their next recomposition: the focused
 * channel id, the row index, the pending favorite video and the menu restore counter.
 */
package tv.briratec.app.screens

// Kept out of the build: an older home list builder that nothing calls; it needs a ChannelRow
// composable and a LazyListState.scrollProgrammatically that this version does not have.

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo

/**
 * Each row's onStartChannel forwards the whole channel list together with that row's position,
 * plus the video id the row reports. Clicking in the third row therefore calls
 * onStartChannel(list, 2, id). A focused video always records both the channel id and the row
 * index, so the two describe the same row.
 */
private fun LazyListScope.buildChannelRows(
    homeChannelsWithFavorites: List<ApiChannel>,
    localChannelTitle: String,
    homeFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (List<ApiChannel>, Int, String?) -> Unit,
    homeFocusedChannelId: MutableState<String?>,
    homeFocusedRowIndex: MutableState<Int?>,
    channelListState: LazyListState,
    pendingFavoriteVideo: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    // Rows are keyed by channel id, so ids must be unique within the list, because Compose rejects
    // duplicate keys. The pending favorite indicator is passed to every row only while the focused
    // channel id is "wiwi_favorites"; otherwise it is null.
    itemsIndexed(
        items = homeChannelsWithFavorites,
        key = { _, channel -> channel.id },
    ) { rowIndex, channel ->
        ChannelRow(
            channel = channel,
            localChannelTitle = localChannelTitle,
            requestInitialFocus = false,
            firstItemFocusRequester = homeFirstVideoFocusRequester,
            onStartChannel = { focusedVideoId ->
                onStartChannel(
                    homeChannelsWithFavorites,
                    rowIndex,
                    focusedVideoId,
                )
            },
            onVideoFocused = { focusedChannel, _ ->
                writeHomeFocusedChannelId(homeFocusedChannelId, focusedChannel.id)
                writeHomeFocusedRowIndex(homeFocusedRowIndex, rowIndex)
            },
            onUpAtFirstItem = {
                channelListState.scrollProgrammatically {
                    // Moving up past the first item scrolls the list to the top, drops any pending
                    // favorite indicator and bumps the restore counter so observers see a new
                    // value.
                    scrollToItem(0)
                }
                writePendingFavoriteVideo(pendingFavoriteVideo, null)
                bumpMenuFocusRestoreTrigger(menuFocusRestoreTrigger)
            },
            favoriteIndicatorVideo = readPendingFavoriteVideo(pendingFavoriteVideo)
                ?.takeIf { readHomeFocusedChannelId(homeFocusedChannelId) == "wiwi_favorites" },
            onFavoriteIndicatorFocusLeft = {
                writePendingFavoriteVideo(pendingFavoriteVideo, null)
                bumpMenuFocusRestoreTrigger(menuFocusRestoreTrigger)
            },
        )
    }
}
