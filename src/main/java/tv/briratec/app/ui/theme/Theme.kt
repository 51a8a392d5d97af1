/*
 * Defines the app's dark TV colour scheme and wraps content in it with the app typography.
 */
package tv.briratec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Every on-colour in the scheme uses this one text colour.
 */
private val WiWiTextColor = WiWiColors.textPrimary

/**
 * Primary, secondary and tertiary all use one blue, and every on-colour is the same gray, so
 * content looks alike on any role.
 */
private val WiWiDarkColorScheme =
    darkColorScheme(
        primary = WiWiColors.blue,
        onPrimary = WiWiTextColor,
        secondary = WiWiColors.blue,
        onSecondary = WiWiTextColor,
        tertiary = WiWiColors.blue,
        onTertiary = WiWiTextColor,
        background = WiWiColors.background,
        onBackground = WiWiTextColor,
        surface = WiWiColors.surface,
        onSurface = WiWiTextColor,
        surfaceVariant = WiWiColors.surface,
        onSurfaceVariant = WiWiTextColor,
    )

@Composable
fun WiWiTvTheme(content: @Composable () -> Unit) {
    // Content inside this theme gets the colours below and WiWiTypography from the text style
    // file.
    MaterialTheme(
        colorScheme = WiWiDarkColorScheme,
        typography = WiWiTypography,
        content = content,
    )
}
