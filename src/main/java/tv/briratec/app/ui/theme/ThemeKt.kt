package tv.briratec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Same value as WiWiColors.TextPrimary, declared separately here, so changing one does not change
 * the other.
 */
private val WiWiTextColor = Color(0xFFCCCCCC)

/**
 * Primary, secondary and tertiary all use one blue, and every on-colour is the same gray, so
 * content looks alike on any role.
 */
private val WiWiDarkColorScheme =
    darkColorScheme(
        primary = WiWiColors.Blue,
        onPrimary = WiWiTextColor,
        secondary = WiWiColors.Blue,
        onSecondary = WiWiTextColor,
        tertiary = WiWiColors.Blue,
        onTertiary = WiWiTextColor,
        background = WiWiColors.Background,
        onBackground = WiWiTextColor,
        surface = WiWiColors.Surface,
        onSurface = WiWiTextColor,
        surfaceVariant = WiWiColors.Surface,
        onSurfaceVariant = WiWiTextColor,
    )

@Composable
fun WiWiTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = WiWiDarkColorScheme,
        typography = WiWiTypography,
        content = content,
    )
}
