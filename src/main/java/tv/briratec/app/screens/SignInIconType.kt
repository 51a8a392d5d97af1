/*
 * Tells apart the two sign-in icon choices: a Google account or a guest.
 */
package tv.briratec.app.screens

internal enum class SignInIconType {
    Google,
    Guest,
}
