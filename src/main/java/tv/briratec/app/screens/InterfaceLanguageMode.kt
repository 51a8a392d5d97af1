package tv.briratec.app.screens

/**
 * Top-level private, so only code in this file can use it.
 */
private enum class InterfaceLanguageMode {
    English,
    FollowRegion,
}
