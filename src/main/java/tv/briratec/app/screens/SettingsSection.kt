/*
 * Lists the settings entries in declaration order, and each entry carries the text shown as its
 * title.
 */
package tv.briratec.app.screens

/**
 * The title is readable text with spaces and is separate from the constant name.
 */
internal enum class SettingsSection(val title: String) {
    Region("Region"),
    Language("Language"),
    MyChannels("My Channels"),
    MyPodcasts("My Podcasts"),
    Tutorial("Tutorial"),
    ClearFavorites("Clear Favorites"),
    PrivacyPolicy("Privacy Policy"),
    TermsOfService("Terms of Service"),
    AboutWiWi("About WiWi"),
    SignOut("Sign Out"),
}
