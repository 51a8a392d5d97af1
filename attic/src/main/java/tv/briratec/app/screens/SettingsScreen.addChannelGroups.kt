/*
 * Fills a lazy grid with channels grouped by category. Each (name, channels) pair becomes one
 * header that spans the full line, followed by one cell per channel. A full-span header always
 * starts a new grid line, so each category begins on its own line, and its channels then wrap
 * according to the grid's column count. The selected id set and the toggle callback pass unchanged
 * to every cell. The cell function receives the category's whole list and an index, not a single
 * channel.
 */
package tv.briratec.app.screens

// Kept out of the build: an older My Channels grid builder that nothing calls; it needs a
// channelGridItem composable that this version does not have (MyChannelsPanel lays out its own grid).

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * Emits, for each category, a full-width header row followed by that category's channels, keeping
 * the given category order.
 */
private fun LazyGridScope.addChannelGroups(
    groupedChannels: List<Pair<String, List<WiWiChannel>>>,
    selectedIds: Set<String>,
    onToggleChannel: (WiWiChannel) -> Unit
) {
    // The header key is built from the name, so two categories with the same name would collide.
    groupedChannels.forEachIndexed { categoryIndex, (categoryName, categoryChannels) ->
        item(
            key = "category:$categoryName",
            span = { GridItemSpan(maxLineSpan) }
        ) {
            // The first header gets less top padding because nothing sits above it to separate
            // from.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (categoryIndex == 0) 2.dp else 14.dp, bottom = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header name uses the shared menu text style at 17sp medium weight, in the
                // same blue that the rule beside it uses at 40% alpha.
                Text(
                    text = categoryName,
                    color = WiWiColors.blue,
                    style = wiWiMenuTextStyle.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                )
                // A fixed 10dp gap keeps the rule from touching the name. The weighted box after
                // it then takes all remaining width, so a long name only shortens the rule.
                Spacer(Modifier.width(10.dp))
                // The weighted box stretches a thin line across whatever width the name leaves.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(WiWiColors.blue.copy(alpha = 0.4f))
                )
            }
        }
        // Lazy grid keys must be unique across the whole grid, so a channel id listed under two
        // categories, or matching a header key, throws at runtime.
        items(
            count = categoryChannels.size,
            key = { index -> categoryChannels[index].id }
        ) { index ->
            channelGridItem(
                channels = categoryChannels,
                index = index,
                selectedIds = selectedIds,
                onToggleChannel = onToggleChannel
            )
        }
    }
}
