/*
 * Holds one backend channel with its recent videos and builds it from a JSON object of the
 * channels response.
 */
package tv.briratec.app.data.model

import org.json.JSONObject

/** A channel of a region with its latest videos. sourceType "api_feed" marks an ordinary feed. */
data class ApiChannel(
    val id: String,
    val name: String,
    val sourceType: String,
    val videos: List<ApiVideo> = emptyList(),
    val description: String? = null,
    val streamUrl: String? = null,
) {
    companion object {
        /**
         * A missing id makes getString throw, so the channel cannot be built. A missing name or
         * sourceType becomes "". An absent videos array becomes an empty list. A missing or null
         * description or streamUrl becomes null.
         */
        fun fromJson(json: JSONObject) = ApiChannel(
            id = json.getString("id"),
            name = json.optString("name"),
            sourceType = json.optString("sourceType"),
            videos = ApiVideo.listFromJson(json.optJSONArray("videos")),
            description = json.stringOrNull("description"),
            streamUrl = json.stringOrNull("streamUrl"),
        )
    }
}
