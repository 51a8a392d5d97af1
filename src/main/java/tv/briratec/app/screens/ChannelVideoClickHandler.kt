/*
 * Starts playback of a channel from the clicked video.
 */
package tv.briratec.app.screens

import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo

private class ChannelVideoClickHandler(
    private val channel: ApiChannel,
    private val onStartChannel: (String, List<ApiVideo>, Int) -> Unit,
    private val channelTitle: String,
) : (ApiVideo) -> Unit {
    override fun invoke(clickedVideo: ApiVideo) {
        // indexOf gives -1 for a video not in the list; this becomes 0, the first video.
        val clickedIndex = channel.videos.indexOf(clickedVideo).coerceAtLeast(0)
        // The player receives the whole list and the clicked position. Clicking the third video
        // passes index 2.
        onStartChannel(channelTitle, channel.videos, clickedIndex)
    }
}
