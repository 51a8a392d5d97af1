/*
 * Describes one tutorial remote command: its glyph, title and subtitle, and whether it needs
 * holding, which is false by default.
 */
package tv.briratec.app.screens

internal data class TutorialCommand(
    val glyph: TutorialGlyph,
    val isHold: Boolean = false,
    val title: String,
    val subtitle: String,
)
