/*
 * Describes a content region with its display name and flag. localFlagRes trims and lowercases the
 * region the same way, so " MK " still finds its bundled flag.
 */
package tv.briratec.app.model

import org.json.JSONObject
import tv.briratec.app.core.R
import tv.briratec.app.data.model.stringOrNull

/** A content region. region is the backend's lowercase country code. */
data class WiWiCountry(
    val region: String,
    val name: String,
    val flagEmoji: String = "",
    val flagImageUrl: String? = null,
) {
    /**
     * A blank name falls back to the region in upper case, so region " rs " shows as "RS".
     */
    val displayName: String
        get() = name.ifBlank { region.trim().uppercase() }

    /** The flag shipped with the app, when there is one for this region. */
    val localFlagRes: Int?
        get() = when (region.trim().lowercase()) {
            "mk" -> R.drawable.flag_macedonia
            "rs" -> R.drawable.flag_serbia
            "bg" -> R.drawable.flag_bulgaria
            "ca" -> R.drawable.flag_canada
            else -> null
        }

    companion object {
        /** The region used until the backend's list says otherwise. */
        val Macedonia = WiWiCountry(region = "mk", name = "Macedonia", flagEmoji = "🇲🇰")

        /**
         * A missing region makes getString throw. A missing name or flagEmoji becomes "", and a
         * missing or null flagImageUrl becomes null.
         */
        fun fromJson(json: JSONObject) = WiWiCountry(
            region = json.getString("region"),
            name = json.optString("name"),
            flagEmoji = json.optString("flagEmoji"),
            flagImageUrl = json.stringOrNull("flagImageUrl"),
        )
    }
}
