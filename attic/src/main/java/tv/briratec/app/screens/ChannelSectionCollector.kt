/*
 * Turns each emitted list index into a channel menu section and writes it to shared Compose state,
 * so the selection follows the channel index the flow reports.
 */
package tv.briratec.app.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import tv.briratec.app.components.HomeMenuSection
import tv.briratec.app.data.model.ApiChannel

private class ChannelSectionCollector(
    private val channels: List<ApiChannel>,
    private val localChannelTitle: String,
    private val selectedSection: MutableState<HomeMenuSection>,
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        // An index outside the list is ignored, which leaves the current selection unchanged.
        val channel = channels.getOrNull(index) ?: return
        val inViewSection = HomeMenuSection.Channel(
            channel.id,
            channelDisplayTitle(channel, localChannelTitle),
            channel.sourceType,
        )
        // Only the key is compared, so a section differing just in title or source type is not
        // written again.
        if (selectedSection.value.key != inViewSection.key) {
            selectedSection.value = inViewSection
        }
    }
}
