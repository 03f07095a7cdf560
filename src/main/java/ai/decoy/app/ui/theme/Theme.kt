/*
 * Builds the app's Material 3 light color scheme from DecoyColors and a type scale, then applies
 * both through DecoyTheme so composables inside read them from MaterialTheme. Color roles not set
 * here keep the lightColorScheme defaults.
 */
package ai.decoy.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each on-color pairs with the fill it is drawn over, so Paper text sits on Pine primary and Ink
 * sits on Paper surface and background; secondary and error take the amber and red accents.
 */
private val scheme = lightColorScheme(
    primary = DecoyColors.Pine,
    onPrimary = DecoyColors.Paper,
    secondary = DecoyColors.Amber,
    error = DecoyColors.Alert,
    surface = DecoyColors.Paper,
    onSurface = DecoyColors.Ink,
    surfaceVariant = DecoyColors.PaperDeep,
    onSurfaceVariant = DecoyColors.InkSoft,
    background = DecoyColors.Paper,
    onBackground = DecoyColors.Ink,
)

// Large headings in serif; everything else uses the default family.
private val typography = Typography(
    displaySmall = TextStyle(
        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
        fontSize = 40.sp, lineHeight = 46.sp,
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold,
        fontSize = 30.sp, lineHeight = 36.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 23.sp, lineHeight = 29.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = TextStyle(fontSize = 20.sp, lineHeight = 29.sp),
    bodyMedium = TextStyle(fontSize = 17.sp, lineHeight = 24.sp),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 19.sp,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 13.sp, letterSpacing = 1.6.sp,
    ),
)

/**
 * No dark scheme is chosen here, so the light scheme applies whatever the system setting.
 */
@Composable
fun DecoyTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
