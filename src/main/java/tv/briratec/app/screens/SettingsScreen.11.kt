package tv.briratec.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.util.WiWiLegalSection

// Builds one channel per distinct (case-insensitive) source name, sorted by title.
private fun groupIntoPodcastChannels(videos: List<ApiVideo>): List<WiWiChannel> {
    // Blank or whitespace-only source names are dropped. The id is the trimmed, lowercased name,
    // and the title keeps the casing of the first video in each group. For example, "Tech Talk "
    // and "tech talk" become one channel with id "tech talk" and title "Tech Talk". An empty list
    // gives no channels.
    return videos
        .filter { it.source.name.trim().isNotEmpty() }
        .groupBy { it.source.name.trim().lowercase() }
        .map { (key, values) ->
            WiWiChannel(
                key,
                values.first().source.name.trim(),
                "",
                true,
            )
        }
        .sortedBy { it.title.lowercase() }
}

private fun isPodcastsChannel(channel: ApiChannel): Boolean {
    // Trimming and lowercasing first means " Podcasts-News " matches. The hyphen is required, so
    // "podcastsx" does not.
    val slug = channel.id.trim().lowercase()
    return slug == "podcasts" || slug.startsWith("podcasts-")
}

@Composable
private fun AboutWiWiPanel() {
    Column(modifier = Modifier.fillMaxSize()) {
        SettingsPanelTitle(title = "About WiWi", subtitle = "The story behind the app.")
        Spacer(Modifier.height(24.dp))
        Text(
            text = "WiWi spent about seven years as \"someday\" idea before it became an app. A handful of developers gave it a shot along the way -- and, one by one, quietly walked away. Eventually Tobin ran out of patience (and other people's excuses) and just built the whole thing himself: the server infrastructure, the entire Back Office, the design, the categories, the channels -- all of it.",
            modifier = Modifier.width(520.dp),
            color = WiWiColors.textPrimary,
            style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp),
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Turns out the fastest way to get something built is to get annoyed enough to build it yourself.",
            modifier = Modifier.width(520.dp),
            color = WiWiColors.blue,
            style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
        )
    }
}

@Composable
private fun LegalContentPanel(title: String, sections: List<WiWiLegalSection>) {
    // The column scrolls because the number and length of sections are not bounded and may exceed
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        SettingsPanelTitle(title = title, subtitle = "Last updated: August 2026")
        Spacer(Modifier.height(24.dp))
        sections.forEach { section ->
            section.heading?.let {
                Text(
                    text = it,
                    modifier = Modifier.width(560.dp).padding(bottom = 6.dp),
                    color = WiWiColors.blue,
                    style = wiWiMenuTextStyle.copy(fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
                )
            }
            // The bottom padding on each body is what spaces one section from the next.
            Text(
                text = section.body,
                modifier = Modifier.width(560.dp).padding(bottom = 18.dp),
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp),
            )
        }
    }
}
