/*
 * Names the four tutorial icon kinds: welcome, channels, favorites and remote.
 */
package tv.briratec.app.screens

internal enum class TutorialIconKind {
    Welcome,
    Channels,
    Favorites,
    Remote,
}
