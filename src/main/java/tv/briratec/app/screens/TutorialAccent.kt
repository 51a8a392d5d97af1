/*
 * Pairs a primary and a secondary Compose color that accent tutorial content.
 */
package tv.briratec.app.screens

import androidx.compose.ui.graphics.Color

internal data class TutorialAccent(
    val primary: Color,
    val secondary: Color,
)
