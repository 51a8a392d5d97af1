/*
 * Builds the home screen's left-hand TV menu from the channel and category lists and keeps
 * keyboard/remote focus and scroll position in step with the selected section. WiWiSideMenu turns
 * channels and categories into one ordered list of sections, and each section is drawn by
 * SideMenuItem as a focusable card. One FocusRequester per section key is stored in a remembered
 * map and passed to the caller, so focus can be moved back to the selected item. Two effects
 * handle scrolling: one runs when restoreFocusTrigger changes and gives focus back to the selected
 * item, and the other scrolls when the selected index changes. wiwiMenuCountryDisplayName supplies
 * the label for the channel whose id is "local".
 */
package tv.briratec.app.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle

/**
 * Side menu listing one item per channel, then one per category with a visible channel, then
 * Favorites, then Settings. Item keys identify sections for focus restore and for the
 * focus-requester callback.
 */
@Composable
fun WiWiSideMenu(
    selectedSection: HomeMenuSection,
    channels: List<ApiChannel>,
    categories: List<ApiChannelCategory>,
    localCountryName: String,
    homeFocusRequester: FocusRequester,
    homeRightFocusRequester: FocusRequester?,
    onSectionSelected: (HomeMenuSection) -> Unit,
    onSectionFocused: ((HomeMenuSection) -> Unit)? = null,
    modifier: Modifier = Modifier,
    restoreFocusTrigger: Int = 0,
    onItemFocusRequesterRegistered: (String, FocusRequester) -> Unit = { _, _ -> }
) {
    // A channel whose id is "local" in any letter case is titled from localCountryName instead of
    // its own name, for example "RS" gives "Serbia".
    val channelSections = channels.map { channel ->
        HomeMenuSection.Channel(
            channelId = channel.id,
            title = if (channel.id.equals("local", ignoreCase = true)) {
                wiwiMenuCountryDisplayName(localCountryName)
            } else {
                channel.name
            },
            sourceType = channel.sourceType
        )
    }

    // Ids are trimmed and lowercased so category channel ids match them regardless of case or
    // spacing.
    val visibleChannelIds = channels.map { it.id.trim().lowercase() }.toSet()

    // Each category keeps only the ids of channels that are present. For example, [" News1 ", "x"]
    // with only channel "news1" present gives {"news1"}.
    val categorySections = categories.mapNotNull { category ->
        val channelIds = category.channelIds
            .map { it.trim().lowercase() }
            .filter { visibleChannelIds.contains(it) }
            .toSet()

        // A category with no present channel is dropped from the menu entirely.
        if (channelIds.isEmpty()) {
            null
        } else {
            HomeMenuSection.Category(
                categorySlug = category.slug,
                title = category.title,
                channelIds = channelIds
            )
        }
    }

    // The order here fixes the item indexes that both scroll effects and the focus restore use.
    val menuItems = channelSections + categorySections + HomeMenuSection.Favorites + HomeMenuSection.Settings

    // The map survives recomposition, so each key keeps the same FocusRequester. The Home entry is
    // overwritten on every composition with the current homeFocusRequester. Home is not one of the
    // listed items, so the Home key resolves only to that requester.
    val itemFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }
    itemFocusRequesters[HomeMenuSection.Home.key] = homeFocusRequester

    val menuListState = rememberLazyListState()

    // Brings the selected item into view and gives it focus again, falling back to the home requester.
    LaunchedEffect(restoreFocusTrigger) {
        // The default trigger of 0, or any negative value, does nothing, so the first composition
        // does not take focus. The caller has to raise the value to request a restore.
        if (restoreFocusTrigger <= 0) return@LaunchedEffect

        // This effect matches the selection by key. The scroll effect below matches it with full
        // equality.
        val targetIndex = menuItems.indexOfFirst { it.key == selectedSection.key }
        if (targetIndex >= 0) {
            val visibleItems = menuListState.layoutInfo.visibleItemsInfo
            val targetIsVisible = visibleItems.any { it.index == targetIndex }

            // An item that is not visible may not be composed yet, so its requester would not be
            // attached. Scrolling first and then waiting 80 ms gives it time to be laid out before
            // requestFocus.
            if (!targetIsVisible) {
                runCatching {
                    menuListState.scrollToItem(targetIndex)
                }

                delay(80)
            }
        }

        // requestFocus throws if the requester is not attached to a composed item. runCatching
        // turns that into false, and a missing map entry also gives false.
        val restoredFocus = itemFocusRequesters[selectedSection.key]?.let { requester ->
            runCatching {
                requester.requestFocus()
                true
            }.getOrDefault(false)
        } ?: false

        // If the selected item cannot take focus, focus goes to the home requester so it is not
        // left nowhere.
        if (!restoredFocus) {
            runCatching {
                homeFocusRequester.requestFocus()
            }
        }
    }

    val selectedMenuIndex = menuItems.indexOfFirst { it == selectedSection }

    // This runs whenever the selected index changes. It scrolls only when the selection sits at or
    // past either edge of the visible window.
    LaunchedEffect(selectedMenuIndex) {
        val targetIndex = selectedMenuIndex

        if (targetIndex < 0) return@LaunchedEffect

        val visibleItems = menuListState.layoutInfo.visibleItemsInfo
        // Before the first layout there are no visible items, so nothing is scrolled.
        if (visibleItems.isEmpty()) return@LaunchedEffect

        val firstVisibleIndex = visibleItems.first().index
        val lastVisibleIndex = visibleItems.last().index
        val visibleCount = visibleItems.size

        when {
            // At or above the top edge, the list scrolls so one item shows above the selection.
            // For example, target 5 with first visible 5 scrolls to 4, and target 0 stays at 0.
            targetIndex <= firstVisibleIndex -> {
                menuListState.scrollToItem(
                    index = maxOf(targetIndex - 1, 0)
                )
            }

            // previousContext is the number of rows left above the target. With 10 visible rows
            // and target 12, it is max(7, 2) = 7, so the list scrolls to index 5. With 4 visible
            // rows it is max(1, 2) = 2.
            targetIndex >= lastVisibleIndex -> {
                // Keep a few items above the selection visible when scrolling down.
                val previousContext = maxOf(visibleCount - 3, 2)
                menuListState.scrollToItem(
                    index = maxOf(targetIndex - previousContext, 0)
                )
            }
        }
    }

    Column(
        modifier = modifier
            .width(152.dp)
            .fillMaxHeight()
            .background(WiWiColors.background)
            .padding(start = 10.dp, top = 16.dp, end = 10.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        WiWiLogo(
            modifier = Modifier.padding(
                start = 15.dp
            ),
            size = 70.dp
        )

        Spacer(modifier = Modifier.height(14.dp))

        // weight(1f) lets the list take the height left below the logo, so it scrolls instead of
        // growing.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = menuListState,
            contentPadding = PaddingValues(
                start = 0.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = 12.dp
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // LazyColumn needs unique keys, so no two sections may share a key. Stable keys also
            // keep each item's state and the scroll position attached to its section.
            itemsIndexed(
                items = menuItems,
                key = { _, item -> item.key }
            ) { _, item ->
                val itemFocusRequester = itemFocusRequesters.getOrPut(item.key) { FocusRequester() }
                // This is called on every composition of the item, so the caller may receive the
                // same key and requester many times.
                onItemFocusRequesterRegistered(item.key, itemFocusRequester)

                SideMenuItem(
                    section = item,
                    selected = item == selectedSection,
                    title = item.title,
                    itemFocusRequester = itemFocusRequester,
                    homeRightFocusRequester = homeRightFocusRequester,
                    onClick = { onSectionSelected(item) },
                    onFocused = { onSectionFocused?.invoke(item) }
                )
            }
        }
    }
}

/**
 * Draws one menu row as a TV Card. Focus is shown only by the container colour and the focus
 * scale, because every border has zero width and is transparent.
 */
@Composable
private fun SideMenuItem(
    section: HomeMenuSection,
    selected: Boolean,
    title: String,
    itemFocusRequester: FocusRequester,
    homeRightFocusRequester: FocusRequester?,
    onClick: () -> Unit,
    onFocused: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(10.dp)

    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .focusRequester(itemFocusRequester)
            .then(
                if (homeRightFocusRequester != null) {
                    // When a right requester is given, pressing right from any item moves focus
                    // straight into the home content.
                    Modifier.focusProperties { right = homeRightFocusRequester }
                } else {
                    Modifier
                }
            )
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    // The callback fires only when the item gains focus, not when it loses it.
                    onFocused?.invoke()
                }
            },
        shape = CardDefaults.shape(shape, shape, shape),
        colors = CardDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = WiWiColors.white,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.white,
            pressedContainerColor = WiWiColors.blue,
            pressedContentColor = WiWiColors.white
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = WiWiFocusScale.Compact,
            pressedScale = WiWiFocusScale.Pressed
        ),
        border = CardDefaults.border(
            border = Border(BorderStroke(0.dp, Color.Transparent), shape = shape),
            focusedBorder = Border(BorderStroke(0.dp, Color.Transparent), shape = shape),
            pressedBorder = Border(BorderStroke(0.dp, Color.Transparent), shape = shape)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 0.dp, end = 6.dp, bottom = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This 3 dp bar is the selection marker. It is blue only on the selected item and
            // invisible otherwise, so the text does not shift.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(14.dp)
                    .background(
                        color = if (selected) WiWiColors.blue else Color.Transparent,
                        shape = RoundedCornerShape(3.dp)
                    )
            )

            Spacer(modifier = Modifier.width(7.dp))

            // Favorites gets a heart glyph, which turns blue when the item is selected.
            if (section is HomeMenuSection.Favorites) {
                Text(
                    text = "♥",
                    color = if (selected) WiWiColors.blue else WiWiColors.mutedText,
                    style = WiWiTextStyle.menuItem
                )

                Spacer(modifier = Modifier.width(6.dp))
            }

            // Settings gets a gear glyph, which turns white when the item is selected.
            if (section is HomeMenuSection.Settings) {
                Text(
                    text = "⚙",
                    color = if (selected) WiWiColors.white else WiWiColors.mutedText,
                    style = WiWiTextStyle.menuItem
                )

                Spacer(modifier = Modifier.width(6.dp))
            }

            // Long titles are cut to one line with an ellipsis. The selected item uses medium
            // weight and white text.
            Text(
                text = title,
                color = if (selected) WiWiColors.white else WiWiColors.mutedText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = WiWiTextStyle.menuItem.copy(
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                )
            )
        }
    }
}

/**
 * Maps a country code, compared after trimming and uppercasing, to a display name. For example, "
 * rs " gives "Serbia". Any other value, such as "de", is returned exactly as passed, without
 * trimming.
 */
private fun wiwiMenuCountryDisplayName(value: String): String {
    val normalized = value.trim().uppercase()

    return when (normalized) {
        "SR", "RS" -> "Serbia"
        "MK" -> "Macedonia"
        "CA" -> "Canada"
        else -> value
    }
}
