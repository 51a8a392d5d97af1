/*
 * Fetches a region's channels and categories from the backend and parses them into model objects.
 */
package tv.briratec.app.data.repository

import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiChannelCategory

class ChannelRepository {
    /** The region's channels, each with at most [limit] of its latest videos. */
    suspend fun getChannels(region: String, limit: Int = DEFAULT_VIDEO_LIMIT): Result<List<ApiChannel>> =
        WiWiBackend.request("GET", "channels?region=${WiWiBackend.encode(region)}&limit=$limit") { json ->
            val channels = json.getJSONArray("channels")
            // A response without a channels array makes getJSONArray throw inside parse, which
            // request returns as a failed Result.
            List(channels.length()) { ApiChannel.fromJson(channels.getJSONObject(it)) }
        }

    /**
     * As with channels, a missing categories array or a category that cannot be parsed fails the
     * whole Result.
     */
    suspend fun getCategories(region: String): Result<List<ApiChannelCategory>> =
        WiWiBackend.request("GET", "categories?region=${WiWiBackend.encode(region)}") { json ->
            val categories = json.getJSONArray("categories")
            List(categories.length()) { ApiChannelCategory.fromJson(categories.getJSONObject(it)) }
        }

    private companion object {
        /**
         * By default each channel comes with up to 20 videos.
         */
        const val DEFAULT_VIDEO_LIMIT = 20
    }
}
