package tv.briratec.app.screens

import tv.briratec.app.data.model.ApiVideo

/**
 * videoId is stored next to video and is what PlayerQueue.videoIds exposes.
 */
internal data class PlayerQueueItem(
    val video: ApiVideo,
    val videoId: String,
)
