package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import tv.briratec.app.data.repository.ChannelRepository
import tv.briratec.app.model.WiWiChannel

@Composable
private fun MyPodcastsPanel(
    countryCode: String,
    disabledPodcastNames: Set<String>,
    onTogglePodcast: (String) -> Unit
) {
    var podcastChannels by remember(countryCode) { mutableStateOf<List<WiWiChannel>>(emptyList()) }
    val channelRepository = remember { ChannelRepository() }

    // Loads the country's channels, picks the podcasts channel and groups its videos per podcast.
    LaunchedEffect(countryCode) {
        // A failed load is treated like an empty result, so the panel shows "0 of 0" instead of an
        // error.
        val channels = channelRepository.getChannels(countryCode, 100).getOrNull() ?: emptyList()
        // With no matching channel, the videos fall back to empty and the grid stays blank.
        val podcastsChannel = channels.firstOrNull(::isPodcastsChannel)
        podcastChannels = groupIntoPodcastChannels(podcastsChannel?.videos.orEmpty())
    }

    // Keyed on countryCode, so a country change resets the list to empty and the previous
    // country's podcasts are not shown while the new load runs.
    val selectedCount = podcastChannels.count { it.id !in disabledPodcastNames }

    Column(modifier = Modifier.fillMaxSize()) {
        SettingsPanelTitle(
            "My Podcasts",
            "$selectedCount of ${podcastChannels.size} podcasts selected. Choose the podcasts shown in your Podcasts channel."
        )
        Spacer(Modifier.height(14.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Ids serve as lazy keys, so they must be unique in the list; Compose rejects
            // duplicate keys. Stable keys also keep focus on the same card when the list reloads.
            items(
                items = podcastChannels,
                key = { it.id }
            ) { channel ->
                val isSelected = channel.id !in disabledPodcastNames
                // The panel holds no selection state; the caller must update disabledPodcastNames
                // for the checkbox to change.
                Card(
                    onClick = { onTogglePodcast(channel.id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp)),
                    shape = CardDefaults.shape(RoundedCornerShape(20.dp)),
                    scale = CardDefaults.scale(focusedScale = 1.02f),
                    border = CardDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(3.dp, Cyan),
                            shape = RoundedCornerShape(20.dp)
                        )
                    ),
                    colors = CardDefaults.colors(containerColor = PanelFill, contentColor = TextWhite)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (isSelected) Color.White else Color.Transparent)
                                .border(2.dp, if (isSelected) Cyan else TextMuted, RoundedCornerShape(7.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isSelected) Text("✓", fontSize = 15.sp, color = Cyan, fontWeight = FontWeight.Bold)
                        }

                        // Falls back to the thumbnail when there is no icon; if both are null the
                        // dark background acts as the placeholder.
                        WafuuAsyncImage(
                            imageUri = channel.iconUri ?: channel.thumbnailUri,
                            contentDescription = channel.name,
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF334155)),
                            contentScale = ContentScale.Crop
                        )

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Capped at two lines so long names don't stretch one card taller than
                            // its row neighbours.
                            Text(
                                text = channel.name,
                                fontSize = 18.sp,
                                color = TextWhite,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
