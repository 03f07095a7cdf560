package ai.decoy.app.warn

import androidx.compose.ui.graphics.Color

// Colours for the full-screen warning.
internal data class WarningPalette(
    val top: Color,
    val bottom: Color,
    val ink: Color,
    val inkSoft: Color,
    val card: Color,
    val cardInk: Color,
    val sign: Color,
    val signInk: Color,
)
