/*
 * Holds a channel's title, videos and requested start, deriving a clamped start index and its
 * video.
 */
package tv.briratec.app.player

import tv.briratec.app.data.model.ApiVideo

data class PlayerSession(
    val channelTitle: String,
    val videos: List<ApiVideo>,
    val startIndex: Int
) {
    val safeStartIndex: Int
        get() =
            if (videos.isEmpty()) {
                0
            } else {
                // With three videos, -2 gives 0 and 9 gives 2.
                startIndex.coerceIn(
                    minimumValue = 0,
                    maximumValue = videos.lastIndex
                )
            }

    val startingVideo: ApiVideo?
        get() =
            videos.getOrNull(
                index = safeStartIndex
            )
}
