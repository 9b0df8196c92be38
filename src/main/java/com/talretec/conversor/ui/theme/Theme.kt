/*
 * Sets up the app's dark look: color constants, two bundled font families, a type scale and a dark
 * Material 3 color scheme. ConversorTheme passes the scheme and type scale to MaterialTheme, so
 * composables inside it read them through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.talretec.conversor.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.talretec.conversor.R

// Paleta oscura:
// - Fondo casi negro (#0A0A0F)
// - Naranja (#FF6B00) → color de acento
// - Blanco puro (#FFFFFF) → textos principales
val orangeAccent = Color(0xFFFF6B00)
val orangeDeep = Color(0xFFFF3300)
val backgroundPrimary = Color(0xFF0A0A0F)
val backgroundSurface = Color(0xFF1A1A2E)
val textPrimary = Color(0xFFFFFFFF)
/**
 * White with alpha 0x66 (102 of 255, about 40% opacity), so the shade seen depends on the color
 * drawn beneath it.
 */
val textMuted = Color(0x66FFFFFF)

// Familias de fuentes incluidas como recursos de la app.
val bebasNeue = FontFamily(Font(R.font.bebas_neue, FontWeight.Normal))
/**
 * All three weights load the same dm_sans resource file.
 */
val dmSans = FontFamily(
    Font(R.font.dm_sans, FontWeight.Normal),
    Font(R.font.dm_sans, FontWeight.Medium),
    Font(R.font.dm_sans, FontWeight.SemiBold)
)

/**
 * Display and title styles use Bebas Neue with extra letter spacing, while body and label styles
 * use DM Sans. Styles not set here, such as headlineLarge or labelLarge, keep Material 3 defaults
 * and their default font.
 */
val ConversorTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = bebasNeue,
        fontWeight = FontWeight.Normal,
        fontSize = 40.sp,
        letterSpacing = 2.sp
    ),
    titleLarge = TextStyle(
        fontFamily = bebasNeue,
        fontWeight = FontWeight.Normal,
        fontSize = 28.sp,
        letterSpacing = 1.sp
    ),
    titleMedium = TextStyle(
        fontFamily = bebasNeue,
        fontWeight = FontWeight.Normal,
        fontSize = 20.sp,
        letterSpacing = 1.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = dmSans,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = dmSans,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp
    ),
    bodySmall = TextStyle(
        fontFamily = dmSans,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp
    ),
    labelSmall = TextStyle(
        fontFamily = dmSans,
        fontWeight = FontWeight.Medium,
        fontSize = 10.sp,
        letterSpacing = 1.5.sp
    )
)

/**
 * Roles not passed here, such as tertiary or error, keep darkColorScheme defaults. textMuted is
 * not part of the scheme, so it has to be referenced directly.
 */
private val ConversorColorScheme: ColorScheme = darkColorScheme(
    primary = orangeAccent,
    onPrimary = Color.White,
    secondary = orangeDeep,
    background = backgroundPrimary,
    onBackground = textPrimary,
    surface = backgroundSurface,
    onSurface = textPrimary,
)

/**
 * The color scheme is always the dark one, whatever the system setting is.
 */
@Composable
fun ConversorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ConversorColorScheme,
        typography = ConversorTypography,
        content = content
    )
}
