/*
 * Stores the favorite videos as one JSON array string in shared preferences. Each change reads the
 * current list, applies the change and saves it. It can merge with the user's cloud copy on
 * sign-in.
 */
package tv.briratec.app.data.repository

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import tv.briratec.app.data.model.ApiVideo

/** The favorite videos, in the order they were added. A video is identified by its youtubeUrl. */
class FavoritesPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wiwi_favorites", Context.MODE_PRIVATE)

    /**
     * Reads and parses the stored string on every access. With nothing stored, the array "[]"
     * gives an empty list.
     */
    val favorites: List<ApiVideo>
        get() = ApiVideo.listFromJson(JSONArray(preferences.getString(KEY_FAVORITES, null) ?: "[]"))

    /** Each change returns the stored list. */
    fun addFavorite(video: ApiVideo): List<ApiVideo> {
        val current = favorites
        // A video whose youtubeUrl is already present leaves the list unchanged, though the list
        // is still saved.
        return save(if (current.any { it.youtubeUrl == video.youtubeUrl }) current else current + video)
    }

    fun removeFavorite(video: ApiVideo): List<ApiVideo> = save(favorites.filter { it.youtubeUrl != video.youtubeUrl })

    fun clearFavorites(): List<ApiVideo> = save(emptyList())

    /** Unites the favorites with the user's cloud copy (this device's first) and stores both. */
    suspend fun mergeFromCloudOnSignIn(uid: String): Result<List<ApiVideo>> {
        val path = "users/${WiWiBackend.encode(uid)}/favorites"
        // Local favorites come first, and distinctBy keeps the first copy of each url. Local [A,
        // B] and cloud [B2, C] with the same url for B and B2 give [A, B, C].
        return WiWiBackend.request("GET", path) { json ->
            (favorites + ApiVideo.listFromJson(json.optJSONArray(KEY_FAVORITES))).distinctBy { it.youtubeUrl }
        }.mapCatching { merged ->
            WiWiBackend.request("PUT", path, JSONObject().put(KEY_FAVORITES, ApiVideo.listToJson(merged))) {}.getOrThrow()
            // The local list is saved only after the PUT succeeds. A failed GET or PUT leaves the
            // device list untouched.
            save(merged)
        }
    }

    private fun save(videos: List<ApiVideo>): List<ApiVideo> {
        // apply writes in the background. The list is returned at once so the caller can show it.
        preferences.edit().putString(KEY_FAVORITES, ApiVideo.listToJson(videos).toString()).apply()
        return videos
    }

    private companion object {
        const val KEY_FAVORITES = "favorites"
    }
}
