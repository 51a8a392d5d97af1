/*
 * Pairs an ordered list of video ids with a starting position.
 */
package tv.briratec.app.player

internal data class PlayerQueueData(
    val videoIds: List<String>,
    val startIndex: Int
)
