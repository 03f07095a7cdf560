package ai.decoy.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A warm, deliberately quiet palette: paper, ink, one green, one amber
 * accent and one red. No pure black, no pure white.
 */
object DecoyColors {
    val Paper = Color(0xFFF6F1E7)     // warm off-white page
    val PaperDeep = Color(0xFFECE4D3) // recessed sheet / inset fields
    val Ink = Color(0xFF1C1B17)       // warm charcoal — body text, never #000
    val InkSoft = Color(0xFF5B564B)   // secondary text

    /**
     * Serves as the theme's primary color, with Paper as the color drawn on it.
     */
    val Pine = Color(0xFF1F3A2E)      // deep green
    val PineSoft = Color(0xFFD7E3DA)  // pale green wash

    /**
     * Also the theme's secondary color.
     */
    val Amber = Color(0xFFC77700)     // warning accent
    val Good = Color(0xFF2E7D4F)      // the allowed / verified green
    /**
     * Also the theme's error color.
     */
    val Alert = Color(0xFFB3261E)     // the stop / found red
}
