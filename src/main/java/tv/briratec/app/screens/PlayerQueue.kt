package tv.briratec.app.screens

internal data class PlayerQueue(
    val items: List<PlayerQueueItem>,
    val startIndex: Int,
) {
    /**
     * Rebuilt from items on every read, in queue order.
     */
    val videoIds: List<String>
        get() = items.map(PlayerQueueItem::videoId)

    /**
     * Returns null for a negative or too-large index instead of throwing.
     */
    fun videoAt(index: Int) = items.getOrNull(index)?.video
}
