/*
 * Stores the podcast names hidden from the podcasts channel in shared preferences, with one string
 * set per region. It can merge that set with the user's cloud copy.
 */
package tv.briratec.app.data.repository

import android.content.Context

/** The podcasts hidden from the podcasts channel, per region, as trimmed lowercase names. */
class PodcastPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wiwi_podcasts", Context.MODE_PRIVATE)

    /**
     * A missing entry reads as an empty set. toSet returns a copy, so the caller cannot change the
     * stored set.
     */
    fun disabledPodcastNames(region: String): Set<String> =
        preferences.getStringSet(key(region), null).orEmpty().toSet()

    fun saveDisabledPodcastNames(region: String, disabledPodcastNames: Set<String>) {
        preferences.edit().putStringSet(key(region), disabledPodcastNames.toSet()).apply()
    }

    /** Unites this region's hidden podcasts with the user's cloud copy and stores both. */
    suspend fun mergeFromCloudOnSignIn(uid: String, region: String): Result<Set<String>> =
        WiWiBackend.mergeWithCloud(
            "users/${WiWiBackend.encode(uid)}/disabled-podcasts/${WiWiBackend.encode(region)}",
            "names",
            disabledPodcastNames(region),
        ).onSuccess { saveDisabledPodcastNames(region, it) }

    /**
     * The region is trimmed and lowercased, so "RS " and "rs" both map to
     * disabled_podcast_names_rs.
     */
    private fun key(region: String) = "disabled_podcast_names_${region.trim().lowercase()}"
}
