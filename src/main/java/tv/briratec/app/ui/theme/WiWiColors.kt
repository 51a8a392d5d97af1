/*
 * Holds the app's fixed palette as Compose colours in one shared object. Most entries are opaque
 * ARGB literals, while divider and whiteMuted are built from other entries with lower alpha.
 */
package tv.briratec.app.ui.theme

import androidx.compose.ui.graphics.Color

object WiWiColors {
    val background = Color(0xFF02070E)
    val surface = Color(0xFF0B1522)
    val focusSurface = Color(0xFF163455)
    val selectedSurface = Color(0xFF0C2845)
    val badgeSurface = Color(0xFF243140)
    val cardBorder = Color(0xFF26384A)
    val blue = Color(0xFF5EBCED)
    /**
     * Built from blue at 55% opacity, so it follows any change to blue.
     */
    val divider = blue.copy(alpha = 0.55f)

    val white = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFFCCCCCC)
    /**
     * Same value as textPrimary, so changing textPrimary changes this too.
     */
    val softWhite = textPrimary
    val mutedText = Color(0xFF9FAAB8)
    val warning = Color(0xFFFFC46B)
    val secondaryText = Color(0xFF6E7B8A)
    val whiteMuted = white.copy(alpha = 0.72f)
    val red = Color(0xFFE31B23)
}
