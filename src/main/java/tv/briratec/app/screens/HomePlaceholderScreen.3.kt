package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle

private fun LazyListScope.addChannelListItems(
    channelListChannels: List<ApiChannel>,
    localChannelTitle: String,
    contentFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (ApiChannel, List<ApiChannel>, String) -> Unit,
    channelListState: LazyListState,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    // Items are keyed by channel id, so ids must be unique in the list, because duplicate keys
    // make the lazy list throw. The remembered focus flag follows the key, not the position.
    itemsIndexed(channelListChannels, key = { _, ch -> ch.id }) { index, channel ->
        var channelItemFocused by remember { mutableStateOf(false) }

        Card(
            onClick = { onStartChannel(channel, channelListChannels, localChannelTitle) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp)
                    .onFocusChanged { focusState ->
                        channelItemFocused = focusState.isFocused
                    }
                    // Move focus down into video list on Down key
                    .onKeyEvent { event ->
                        if (event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown) {
                            // The last item returns false, which leaves Down unconsumed for normal
                            // focus traversal. Every other item consumes it and jumps focus into
                            // the video list.
                            if (index < channelListChannels.size - 1) {
                                // The scroll runs first and focus is requested 80 ms later, so the
                                // first video is focused only after the list has moved. Pressing
                                // Down on item 2 scrolls item 3 to the top of the list.
                                MainScope().launch {
                                    channelListState.scrollToItem(index + 1)
                                    delay(80)
                                    contentFirstVideoFocusRequester.requestFocus()
                                }
                                true
                            } else {
                                false
                            }
                        } else {
                            // Each Back press bumps the counter by one so observers see a change
                            // even on repeated presses. The event is not consumed and continues to
                            // propagate.
                            if (event.key == Key.Back) {
                                menuFocusRestoreTrigger.value += 1
                            }
                            // For Center the KeyDown is consumed and the KeyUp stores the pending
                            // favorite. For Enter the KeyDown is consumed but the KeyUp returns
                            // false and stores nothing.
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                                if (event.key == Key.DirectionCenter && event.type == KeyEventType.KeyUp) {
                                    // The channel is wrapped as an ApiVideo so the favorites
                                    // prompt can handle it. A null description becomes an empty
                                    // string.
                                    pendingFavoriteVideoState.value =
                                        ApiVideo(
                                            title = channel.name,
                                            description = channel.description.orEmpty(),
                                            streamUrl = channel.streamUrl,
                                        )
                                    true
                                } else if (event.type == KeyEventType.KeyDown) {
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                    },
            colors =
                CardDefaults.colors(
                    containerColor = if (channelItemFocused) WiWiColors.blue else Color.Transparent,
                    focusedContainerColor = WiWiColors.blue,
                    contentColor = if (channelItemFocused) WiWiColors.white else WiWiColors.whiteMuted,
                    focusedContentColor = WiWiColors.white,
                ),
            shape =
                CardDefaults.shape(
                    shape = RoundedCornerShape(0.dp),
                    focusedShape = RoundedCornerShape(0.dp),
                ),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp, horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = CenterVertically,
            ) {
                // Weight 1f gives the name all leftover width, so the dot stays at the right edge.
                // Long names are cut to one line with an ellipsis.
                Text(
                    text = channel.name,
                    color = WiWiColors.white,
                    style = WiWiTextStyle.channelName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A 50 percent corner radius on an 8 dp square draws a circle.
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(WiWiColors.red, RoundedCornerShape(50)),
                )
            }
        }
    }
}

/**
 * An existing favorite is removed and a new one is added. The list returned by the preferences
 * call replaces the state. The pending video is cleared afterwards whichever branch ran.
 */
private fun confirmFavoriteToggle(
    isAlreadyFavorite: Boolean,
    favoritesPreferences: FavoritesPreferences,
    videoPendingFavorite: ApiVideo,
    favoriteVideosState: MutableState<List<ApiVideo>>,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
) {
    favoriteVideosState.value =
        if (isAlreadyFavorite) {
            favoritesPreferences.removeFavorite(videoPendingFavorite)
        } else {
            favoritesPreferences.addFavorite(videoPendingFavorite)
        }
    pendingFavoriteVideoState.value = null
}

/**
 * Drops the pending video without changing favorites.
 */
private fun clearPendingFavoriteVideo(pendingFavoriteVideoState: MutableState<ApiVideo?>) {
    pendingFavoriteVideoState.value = null
}

/**
 * This mirrors addChannelListItems but scrolls categoryListState over the selected category's
 * channels.
 */
private fun LazyListScope.addSelectedCategoryItems(
    selectedCategoryChannels: List<ApiChannel>,
    localChannelTitle: String,
    contentFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (ApiChannel, List<ApiChannel>, String) -> Unit,
    categoryListState: LazyListState,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    // Keys are channel ids, which must be unique within the category.
    itemsIndexed(selectedCategoryChannels, key = { _, channel -> channel.id }) { index, channel ->
        var channelItemFocused by remember { mutableStateOf(false) }

        Card(
            onClick = { onStartChannel(channel, selectedCategoryChannels, localChannelTitle) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp)
                    .onFocusChanged { focusState ->
                        channelItemFocused = focusState.isFocused
                    }
                    // Move focus down into video list on Down key
                    .onKeyEvent { event ->
                        if (event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown) {
                            // This follows the same rule as the channel list. Only non-last items
                            // consume Down and move focus into the video list after scrolling.
                            if (index < selectedCategoryChannels.size - 1) {
                                MainScope().launch {
                                    categoryListState.scrollToItem(index + 1)
                                    delay(80)
                                    contentFirstVideoFocusRequester.requestFocus()
                                }
                                true
                            } else {
                                false
                            }
                        } else {
                            // The counter is bumped and the key is left unconsumed.
                            if (event.key == Key.Back) {
                                menuFocusRestoreTrigger.value += 1
                            }
                            // Center stores the favorite on KeyUp, and Enter is consumed only on
                            // KeyDown.
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                                if (event.key == Key.DirectionCenter && event.type == KeyEventType.KeyUp) {
                                    pendingFavoriteVideoState.value =
                                        ApiVideo(
                                            title = channel.name,
                                            description = channel.description.orEmpty(),
                                            streamUrl = channel.streamUrl,
                                        )
                                    true
                                } else if (event.type == KeyEventType.KeyDown) {
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                    },
            colors =
                CardDefaults.colors(
                    containerColor = if (channelItemFocused) WiWiColors.blue else Color.Transparent,
                    focusedContainerColor = WiWiColors.blue,
                    contentColor = if (channelItemFocused) WiWiColors.white else WiWiColors.whiteMuted,
                    focusedContentColor = WiWiColors.white,
                ),
            shape =
                CardDefaults.shape(
                    shape = RoundedCornerShape(0.dp),
                    focusedShape = RoundedCornerShape(0.dp),
                ),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp, horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = CenterVertically,
            ) {
                Text(
                    text = channel.name,
                    color = WiWiColors.white,
                    style = WiWiTextStyle.channelName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(WiWiColors.red, RoundedCornerShape(50)),
                )
            }
        }
    }
}

@Composable
private fun HomePageTitle(title: String) {
    Text(
        text = title,
        color = WiWiColors.white,
        style = WiWiTextStyle.pageTitle,
    )
}

@Composable
private fun ChannelPageHeader(title: String) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = WiWiColors.blue,
            style = WiWiTextStyle.sectionTitle,
        )
        Spacer(Modifier.width(14.dp))
        // The divider fills the width left after the title. With the row bottom-aligned, the 4 dp
        // bottom padding raises the line above the text's bottom edge.
        Box(
            Modifier
                .weight(1f)
                .padding(bottom = 4.dp)
                .height(2.dp)
                .background(WiWiColors.divider),
        )
    }
}
