/*
 * Models a video and its source, and converts both to and from JSON. The same form serves the
 * backend, stored favorites and the player.
 */
package tv.briratec.app.data.model

import org.json.JSONArray
import org.json.JSONObject

/** Where a video comes from: the name and icon shown on its card. */
data class ApiVideoSource(
    val name: String = "",
    val iconUrl: String? = null,
)

/**
 * One video as the backend sends it. Dates are ISO-8601 instants. The same JSON form is used for
 * the favorites stored on the device and in the cloud, and for the player's intent.
 */
data class ApiVideo(
    val title: String = "",
    val description: String = "",
    val youtubeUrl: String = "",
    val streamUrl: String? = null,
    val source: ApiVideoSource = ApiVideoSource(),
    val articlePublishDate: String? = null,
    val youtubePublishDate: String? = null,
    val contentType: String? = null,
    val viewCount: Long? = null,
    val concurrentViewers: Long? = null,
    val isLive: Boolean = false,
) {
    /**
     * putOpt leaves out null fields instead of writing them. fromJson then reads an absent key
     * back as null, so a video survives a round trip. source is always written as a nested object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("title", title)
        .put("description", description)
        .put("youtubeUrl", youtubeUrl)
        .putOpt("streamUrl", streamUrl)
        .put("source", JSONObject().put("name", source.name).putOpt("iconUrl", source.iconUrl))
        .putOpt("articlePublishDate", articlePublishDate)
        .putOpt("youtubePublishDate", youtubePublishDate)
        .putOpt("contentType", contentType)
        .putOpt("viewCount", viewCount)
        .putOpt("concurrentViewers", concurrentViewers)
        .put("isLive", isLive)

    companion object {
        fun fromJson(json: JSONObject): ApiVideo {
            // A missing source object is read as empty, giving source name "" and a null iconUrl.
            val source = json.optJSONObject("source") ?: JSONObject()
            return ApiVideo(
                title = json.optString("title"),
                description = json.optString("description"),
                youtubeUrl = json.optString("youtubeUrl"),
                streamUrl = json.stringOrNull("streamUrl"),
                source = ApiVideoSource(source.optString("name"), source.stringOrNull("iconUrl")),
                articlePublishDate = json.stringOrNull("articlePublishDate"),
                youtubePublishDate = json.stringOrNull("youtubePublishDate"),
                contentType = json.stringOrNull("contentType"),
                viewCount = json.longOrNull("viewCount"),
                concurrentViewers = json.longOrNull("concurrentViewers"),
                isLive = json.optBoolean("isLive"),
            )
        }

        // Favorites use this when stored and when sent to the cloud, and listFromJson reads the
        // same array form back.
        fun listToJson(videos: List<ApiVideo>): JSONArray = JSONArray(videos.map { it.toJson() })

        // A null array yields an empty list, and array!! is only reached when the length is above
        // 0.
        fun listFromJson(array: JSONArray?): List<ApiVideo> =
            List(array?.length() ?: 0) { fromJson(array!!.getJSONObject(it)) }
    }
}

/**
 * isNull is true both for a missing key and for a JSON null, so both yield null here, while any
 * other value goes through optString.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * Missing or null gives null. A value optLong cannot read as a number gives 0 instead.
 */
private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)
