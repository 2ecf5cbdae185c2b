/*
 * Sets up the app's Material 3 look: a fixed light color scheme, a sans-serif type scale and
 * rounded corner shapes, which VectorTheme passes to MaterialTheme. Composables inside VectorTheme
 * read these through MaterialTheme.colorScheme, typography and shapes. Public colors that are not
 * mapped into the scheme, such as the green, amber and blue pairs, can only be used by naming them
 * directly.
 */
package ru.ralbevel.student.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is packed ARGB, and the leading FF makes every color here fully opaque.
 */
val VectorRed       = Color(0xFFE8002D)   // main accent
val VectorRedDark   = Color(0xFFC10025)
val VectorRedSoft   = Color(0xFFFDECEF)   // tinted background
val VectorInk       = Color(0xFF17171A)   // primary text
val VectorInkSoft   = Color(0xFF26262B)
val VectorBg        = Color(0xFFF4F5F7)   // app background
val VectorCard      = Color(0xFFFFFFFF)
val VectorMuted     = Color(0xFF8B9099)
val VectorLine      = Color(0xFFE9EBEF)
val VectorGreen     = Color(0xFF16A34A)
val VectorGreenSoft = Color(0xFFE8F7EE)
val VectorAmber     = Color(0xFFD97706)
val VectorAmberSoft = Color(0xFFFDF3E3)
val VectorBlueSoft  = Color(0xFFEDF3FF)
val VectorBlue      = Color(0xFF1D4ED8)

/**
 * Only a light scheme is built, and VectorTheme never checks the system dark setting, so the app
 * renders light in both modes. Slots not listed here, such as tertiary or the inverse colors, fall
 * back to the Material 3 baseline light values.
 */
private val VectorColors = lightColorScheme(
    primary            = VectorRed,
    onPrimary          = Color.White,
    primaryContainer   = VectorRedSoft,
    onPrimaryContainer = VectorRedDark,
    secondary          = VectorInk,
    onSecondary        = Color.White,
    background         = VectorBg,
    onBackground       = VectorInk,
    surface            = VectorCard,
    onSurface          = VectorInk,
    surfaceVariant     = Color(0xFFF0F1F4),
    onSurfaceVariant   = Color(0xFF555B64),
    outline            = VectorLine,
    error              = Color(0xFFDC2626),
    onError            = Color.White,
)

/**
 * Styles left out here (displayLarge, displayMedium, headlineLarge and titleSmall) keep the
 * Material 3 defaults, so they do not get these weights or spacing. Negative letterSpacing
 * tightens the larger headings, while the two smallest labels get positive spacing instead.
 */
private val VectorTypography = Typography(
    displaySmall  = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 34.sp, fontWeight = FontWeight.Black,      letterSpacing = (-0.6).sp, lineHeight = 38.sp),
    headlineMedium= TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,  letterSpacing = (-0.3).sp, lineHeight = 31.sp),
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 21.sp, fontWeight = FontWeight.Bold,       letterSpacing = (-0.2).sp, lineHeight = 26.sp),
    titleLarge    = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 18.sp, fontWeight = FontWeight.Bold,       lineHeight = 23.sp),
    titleMedium   = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp),
    bodyLarge     = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, fontWeight = FontWeight.Normal,     lineHeight = 24.sp),
    bodyMedium    = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, fontWeight = FontWeight.Normal,     lineHeight = 21.sp),
    bodySmall     = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 12.5.sp, fontWeight = FontWeight.Normal,   lineHeight = 18.sp),
    labelLarge    = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,   lineHeight = 18.sp),
    labelMedium   = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,   lineHeight = 16.sp, letterSpacing = 0.2.sp),
    labelSmall    = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,   lineHeight = 14.sp, letterSpacing = 0.5.sp),
)

/**
 * Radii grow with the size slot, from 8.dp to 28.dp. Components pick a slot by their Material
 * role, so changing one radius reshapes every component mapped to that slot.
 */
private val VectorShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(12.dp),
    medium     = RoundedCornerShape(16.dp),
    large      = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Wrap the top of the UI tree in this once. The three values reach content through composition
 * locals, so composables placed outside it see the Material defaults instead.
 */
@Composable
fun VectorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = VectorColors,
        typography  = VectorTypography,
        shapes      = VectorShapes,
        content     = content,
    )
}
