package tv.briratec.app.components

sealed interface HomeMenuSection {
    val key: String

    data object Home : HomeMenuSection {
        override val key: String = "home"
    }

    data object Favorites : HomeMenuSection {
        override val key: String = "favorites"
    }

    data object Settings : HomeMenuSection {
        override val key: String = "settings"
    }

    data class Category(
        val categorySlug: String,
        val title: String,
        val channelIds: Set<String>,
    ) : HomeMenuSection {
        /**
         * The prefixes keep category and channel keys apart from each other and from the fixed
         * keys, which have no colon.
         */
        override val key: String = "category:${categorySlug}"
    }

    data class Channel(
        val channelId: String,
        val title: String,
        val sourceType: String,
    ) : HomeMenuSection {
        override val key: String = "channel:${channelId}"
    }
}
