package tv.briratec.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.data.repository.ChannelRepository
import tv.briratec.app.model.WiWiChannel

// The My Channels panel of the settings screen: it loads the channel categories
// for the country, groups the channels under them, and lays out the grouped
// channels in a fixed grid with a title above it.
@Composable
private fun MyChannelsPanel(
    channels: List<WiWiChannel>,
    selectedIds: Set<String>,
    countryCode: String,
    onToggleChannel: (String) -> Unit,
) {
    // Keyed on countryCode, so a country change clears the old categories. Until the fetch
    // finishes, and whenever it fails, every channel falls into the "Other" group.
    var categories by remember(countryCode) { mutableStateOf<List<ApiChannelCategory>>(emptyList()) }
    val categoryRepository = remember { ChannelRepository() }
    // Categories are fetched again when the channel list changes, not only the country.
    LaunchedEffect(countryCode, channels) {
        categories = categoryRepository.getCategories(countryCode).getOrDefault(emptyList())
    }
    val groupedChannels = remember(channels, categories) {
        // Ids are matched after trimming and lowercasing, so category ids that differ from channel
        // ids only in case or surrounding spaces still match. If two channels share a normalized
        // id, the later one wins.
        val channelById = channels.associateBy { it.id.trim().lowercase() }
        val groupedFromApi = categories.mapNotNull { category ->
            val entries = category.channelIds.mapNotNull { channelById[it.trim().lowercase()] }
            // A category with no known channels is dropped, so no empty header is shown.
            if (entries.isEmpty()) {
                null
            } else {
                val isCountry = category.slug.equals("country", ignoreCase = true)
                val title = if (isCountry) wiwiCountryDisplayName(countryCode) else category.title
                // The country group keeps the API's channel order. Other groups are sorted by
                // channel title.
                val sortedEntries = if (isCountry) {
                    entries
                } else {
                    entries.sortedBy { it.title.trim().lowercase() }
                }
                Triple(isCountry, title, sortedEntries)
            }
        }.sortedWith(
            compareByDescending<Triple<Boolean, String, List<WiWiChannel>>> { it.first }
                .thenBy { it.second.trim().lowercase() }
        ).map { it.second to it.third }.toMutableList()

        val groupedIds = groupedFromApi.flatMap { (_, entries) -> entries.map { it.id.trim().lowercase() } }.toSet()
        val ungrouped = channels
            .filter { it.id.trim().lowercase() !in groupedIds }
            .sortedBy { it.title.trim().lowercase() }
        // "Other" is appended after the sort, so it always comes last, and it is only added when
        // some channel belongs to no category.
        if (ungrouped.isNotEmpty()) groupedFromApi += "Other" to ungrouped
        groupedFromApi
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsPanelTitle(
            "My Channels",
            "${selectedIds.size} channels selected. " +
                "Choose the channels shown on your Home screen.",
        )
        Spacer(modifier = Modifier.height(14.dp))

        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            groupedChannels.forEach { (groupTitle, groupChannels) ->
                item(span = { GridItemSpan(4) }) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = groupTitle,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            color = WiwiColors.TextPrimary,
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(1.dp)
                                .background(WiwiColors.StrokeSubtle),
                        )
                    }
                }
                items(groupChannels, key = { it.id }) { channel ->
                    ChannelPickCard(
                        name = channel.title,
                        logoUrl = channel.logoUrl,
                        isSelected = channel.id in selectedIds,
                        onClick = { onToggleChannel(channel.id) },
                    )
                }
            }
        }
    }
}
