/*
 * Builds a TV onboarding screen where the user picks channels, shown in titled sections, before
 * continuing. groupChannelsByCategory turns the flat channel list and the API categories into
 * ordered sections, and defaultSelectedChannelIds preselects some of their ids.
 * ChannelSelectionScreen renders the sections in a six-column lazy grid whose cards toggle ids in
 * a shared snapshot state list. Once the grid first shows items, focus moves to the first card.
 * The Continue button is enabled only while at least MinimumSelectedChannels ids are selected, and
 * it hands a copy of the selection to onContinue.
 */
package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.random.Random
import tv.briratec.app.R
import tv.briratec.app.components.MiniChannelCard
import tv.briratec.app.components.WiWiActionButton
import tv.briratec.app.components.WiWiLogo
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * Lower bound for enabling Continue: with 2 ids selected the button is disabled and the warning
 * shows; with 3 it is enabled.
 */
private const val MinimumSelectedChannels = 3

/**
 * Matches category ids to channels by trimmed, lowercased id, so a category entry " ABC " finds a
 * channel with id "abc". A channel named by several categories is placed in each of them. Channels
 * that no category names end up in a trailing "Other" section.
 */
private fun groupChannelsByCategory(
    channels: List<WiWiChannel>,
    categories: List<ApiChannelCategory>,
    countryDisplayName: String,
): List<ChannelSection> {
    // Without categories, every channel goes into one country section titled countryDisplayName,
    // in input order. With no channels as well, there are no sections at all.
    if (categories.isEmpty()) {
        return if (channels.isEmpty()) emptyList() else listOf(ChannelSection(countryDisplayName, true, channels))
    }

    // If two channels normalize to the same id, associateBy keeps the later one, so lookups only
    // ever find that channel.
    val channelsById = channels.associateBy { channel -> channel.id.trim().lowercase() }
    // Category ids that match no channel are dropped silently. The resulting sections are ordered
    // with the country section first, because false sorts before true for !isCountrySection, and
    // then by lowercased title.
    val apiSections = categories.mapNotNull { category ->
        val sectionChannels = category.channelIds
            .mapNotNull { id -> channelsById[id.trim().lowercase()] }
            .let { selected ->
                if (category.slug.equals("country", ignoreCase = true)) {
                    selected
                } else {
                    selected.sortedBy { channel -> channel.title.trim().lowercase() }
                }
            }
        // A category whose ids match no channel yields no section, so every section returned has
        // at least one channel.
        if (sectionChannels.isEmpty()) {
            null
        } else {
            // The slug, not the title, marks the country section, and its shown title is replaced
            // by countryDisplayName.
            val isCountrySection = category.slug.equals("country", ignoreCase = true)
            ChannelSection(
                title = if (isCountrySection) countryDisplayName else category.title,
                isCountrySection = isCountrySection,
                channels = sectionChannels,
            )
        }
    }.sortedWith(
        compareBy<ChannelSection> { section -> !section.isCountrySection }
            .thenBy { section -> section.title.trim().lowercase() },
    )

    // Uses the same normalization as the lookup, so any channel matched by some category is kept
    // out of "Other".
    val usedIds = apiSections
        .flatMap { section -> section.channels.map { channel -> channel.id.trim().lowercase() } }
        .toSet()
    val remaining = channels
        .filter { channel -> channel.id.trim().lowercase() !in usedIds }
        .sortedBy { channel -> channel.title.trim().lowercase() }

    // "Other" is appended after the sorted API sections, so it is always last, and it is never a
    // country section.
    return apiSections + if (remaining.isEmpty()) {
        emptyList()
    } else {
        listOf(ChannelSection("Other", false, remaining))
    }
}

/**
 * Preselects every channel of each country section plus one random channel from each other
 * section. The result is a set, so a channel picked twice counts once. Example: a 4-channel
 * country section and 2 other sections give 5 or 6 ids, depending on whether a random pick lands
 * on an id already added. Raw ids are stored, not the normalized ones.
 */
private fun defaultSelectedChannelIds(sections: List<ChannelSection>): Set<String> =
    buildSet {
        sections.forEach { section ->
            if (section.channels.isEmpty()) return@forEach
            if (section.isCountrySection) {
                section.channels.forEach { channel -> add(channel.id) }
            } else {
                add(section.channels.random(Random).id)
            }
        }
    }

/**
 * channels, categories and countryDisplayName are the keys that recompute the grouping; onContinue
 * receives the chosen ids.
 */
@Composable
fun ChannelSelectionScreen(
    onContinue: (Set<String>) -> Unit,
    channels: List<WiWiChannel>,
    categories: List<ApiChannelCategory>,
    countryDisplayName: String,
) {
    // Grouping reruns only when one of its three inputs changes.
    val sections = remember(channels, categories, countryDisplayName) {
        groupChannelsByCategory(channels, categories, countryDisplayName)
    }
    // This remember has no keys, so the defaults come from the first composition's sections only,
    // and later changes to sections keep the current selection. Because it is a snapshot state
    // list, each add or remove recomposes the cards and the Continue state.
    val selectedIds = remember {
        mutableStateListOf<String>().apply {
            addAll(defaultSelectedChannelIds(sections))
        }
    }
    // This is the first card in the grid. It is null when there are no sections, and then no card
    // gets the focus requester.
    val firstChannelId = remember(sections) {
        sections.firstOrNull { section -> section.channels.isNotEmpty() }?.channels?.firstOrNull()?.id
    }
    val gridState = rememberLazyGridState()
    val firstCardFocusRequester = remember { FocusRequester() }

    // The effect restarts when sections change. With no sections the grid never shows items, so
    // the effect stays suspended in first until it leaves composition.
    LaunchedEffect(sections) {
        // Waits until the grid has laid out and shows at least one item.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.isNotEmpty() }
            .first { it }
        // Gives the lazy grid a moment to finish its frame before focus is requested.
        delay(80)
        // Focus lands on the card that carries firstCardFocusRequester, which is the one whose id
        // equals firstChannelId.
        firstCardFocusRequester.requestFocus()
    }

    // Derived from the state list, so it is recomputed on each toggle.
    val canContinue = selectedIds.size >= MinimumSelectedChannels

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 56.dp, end = 56.dp, top = 26.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(66.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            WiWiLogo(size = 80.dp)
            Spacer(modifier = Modifier.width(22.dp))
            Text(
                text = stringResource(id = R.string.choose_channels_title),
                color = WiWiColors.white,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 28.sp,
                ),
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(id = R.string.minimum_channels_header),
                color = WiWiColors.blue,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 22.sp,
                ),
            )
        }

        // Six fixed columns are used. Section headers span a whole line, so each section's cards
        // start on a fresh row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(6),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = gridState,
            contentPadding = PaddingValues(start = 6.dp, end = 6.dp, top = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // sectionIndex drives both the header's top padding and the card keys. Header keys are
            // built from the section title.
            sections.forEachIndexed { sectionIndex, section ->
                item(
                    key = "category:${section.title}",
                    span = { GridItemSpan(maxLineSpan) },
                ) {
                    // The first header gets no top padding so it sits directly under the grid's
                    // content padding; later headers get 14.dp to separate the sections.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (sectionIndex == 0) 0.dp else 14.dp, bottom = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = section.title,
                            color = WiWiColors.blue,
                            style = wiWiMenuTextStyle.copy(
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 20.sp,
                            ),
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // weight(1f) stretches the 1.dp rule across the rest of the row after the
                        // title.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(1.dp)
                                .background(WiWiColors.blue.copy(alpha = 0.40f)),
                        )
                    }
                }

                itemsIndexed(
                    items = section.channels,
                    // A channel listed in two categories shows in both sections, so the key
                    // names the section too.
                    key = { _, channel -> "$sectionIndex:${channel.id}" },
                ) { index, channel ->
                    val selected = channel.id in selectedIds

                    // Selection is by id, so a channel shown in two sections appears selected in
                    // both, and toggling either card changes both.
                    MiniChannelCard(
                        channel = channel,
                        selected = selected,
                        modifier = Modifier
                            .aspectRatio(260f / 144f)
                            .then(if (channel.id == firstChannelId) Modifier.focusRequester(firstCardFocusRequester) else Modifier),
                        onClick = {
                            if (selected) {
                                // remove drops the first matching entry. Since add runs only when
                                // the id is absent, the list holds each id at most once.
                                selectedIds.remove(channel.id)
                            } else {
                                selectedIds.add(channel.id)
                            }
                        },
                    )
                }
            }
        }

        // The warning and the button share this 68.dp box and are overlaid: the text aligns to the
        // start and the button to the center.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The warning shows only while fewer than MinimumSelectedChannels ids are selected.
            if (!canContinue) {
                Text(
                    text = stringResource(id = R.string.minimum_channels_message),
                    modifier = Modifier.align(Alignment.CenterStart),
                    color = WiWiColors.warning,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 20.sp,
                    ),
                )
            }
            // toSet copies the list, so onContinue gets a set that later toggles do not change.
            // The button stays disabled below the minimum.
            WiWiActionButton(
                text = stringResource(id = R.string.continue_button),
                enabled = canContinue,
                onClick = { onContinue(selectedIds.toSet()) },
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(220.dp),
            )
        }
    }
}
