/*
 * A closed set of home menu entries, each with a key and a display title. Three entries are fixed,
 * and the others are categories and channels built from data, whose keys come from their ids.
 */
package tv.briratec.app.components

sealed interface HomeMenuSection {
    val key: String
    val title: String

    data object Home : HomeMenuSection {
        override val key: String = "home"
        override val title: String = "Home"
    }

    data object Favorites : HomeMenuSection {
        override val key: String = "favorites"
        override val title: String = "Favorites"
    }

    data object Settings : HomeMenuSection {
        override val key: String = "settings"
        override val title: String = "Settings"
    }

    data class Category(
        val categorySlug: String,
        override val title: String,
        val channelIds: Set<String>,
    ) : HomeMenuSection {
        /**
         * The prefix keeps category keys apart from fixed and channel keys. For example, the slug
         * "home" gives "category:home", not "home".
         */
        override val key: String = "category:${categorySlug}"
    }

    data class Channel(
        val channelId: String,
        override val title: String,
        val sourceType: String,
    ) : HomeMenuSection {
        /**
         * The "channel:" prefix keeps these keys apart from category keys that have the same id.
         */
        override val key: String = "channel:${channelId}"
    }
}
