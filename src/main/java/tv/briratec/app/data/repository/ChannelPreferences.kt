/*
 * Stores the channels hidden from home in shared preferences, with one string set per region. It
 * can merge that set with the signed-in user's cloud copy.
 */
package tv.briratec.app.data.repository

import android.content.Context

/** The channels hidden from home, per region, as trimmed lowercase ids. */
class ChannelPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wiwi_channels", Context.MODE_PRIVATE)

    /**
     * A missing entry reads as an empty set. toSet returns a copy, so callers never change the set
     * the preferences hold.
     */
    fun disabledChannelIds(region: String): Set<String> =
        preferences.getStringSet(key(region), null).orEmpty().toSet()

    fun saveDisabledChannelIds(region: String, disabledChannelIds: Set<String>) {
        // apply writes asynchronously. A read right after it already sees the new set.
        preferences.edit().putStringSet(key(region), disabledChannelIds.toSet()).apply()
    }

    /** Unites this region's hidden channels with the user's cloud copy and stores both. */
    suspend fun mergeFromCloudOnSignIn(uid: String, region: String): Result<Set<String>> =
        WiWiBackend.mergeWithCloud(
            "users/${WiWiBackend.encode(uid)}/disabled-channels/${WiWiBackend.encode(region)}",
            "ids",
            disabledChannelIds(region),
        ).onSuccess { saveDisabledChannelIds(region, it) }

    /**
     * The region is trimmed and lowercased, so " MK " and "mk" both use the key
     * disabled_channel_ids_mk.
     */
    private fun key(region: String) = "disabled_channel_ids_${region.trim().lowercase()}"
}
