/*
 * Holds one channel category of a region, parsed from the categories response.
 */
package tv.briratec.app.data.model

import org.json.JSONObject

/** A group of channels of a region. The slug "country" marks the region's own channels. */
data class ApiChannelCategory(
    val slug: String,
    val title: String,
    val sortOrder: Int,
    val channelIds: List<String>,
) {
    companion object {
        fun fromJson(json: JSONObject): ApiChannelCategory {
            // A missing channelIds array gives a list of size 0. When ids is null, the list is
            // empty and ids!! never runs. A missing sortOrder reads as 0.
            val ids = json.optJSONArray("channelIds")
            return ApiChannelCategory(
                slug = json.optString("slug"),
                title = json.optString("title"),
                sortOrder = json.optInt("sortOrder"),
                channelIds = List(ids?.length() ?: 0) { ids!!.getString(it) },
            )
        }
    }
}
