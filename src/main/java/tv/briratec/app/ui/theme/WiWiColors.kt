package tv.briratec.app.ui.theme

import androidx.compose.ui.graphics.Color

object WiWiColors {
    val Background = Color(0xFF02070E)
    val Surface = Color(0xFF0B1522)
    val FocusSurface = Color(0xFF163455)
    val SelectedSurface = Color(0xFF0C2845)
    val BadgeSurface = Color(0xFF243140)
    val CardBorder = Color(0xFF26384A)
    val Blue = Color(0xFF5EBCED)
    /**
     * Blue at 55% alpha, so a divider takes a tint from whatever surface lies beneath it.
     */
    val Divider = Blue.copy(alpha = 0.55f)

    val White = Color(0xFFFFFFFF)
    val TextPrimary = Color(0xFFCCCCCC)
    /**
     * Same value as TextPrimary, so changing TextPrimary changes this too.
     */
    val SoftWhite = TextPrimary
    val MutedText = Color(0xFF9FAAB8)
    val Warning = Color(0xFFFFC46B)
}
