/*
 * Names the five remote-button glyphs that a tutorial command can show.
 */
package tv.briratec.app.screens

internal enum class TutorialGlyph {
    ChevronRight,
    ChevronLeft,
    Ok,
    Back,
    MoreDots,
}
