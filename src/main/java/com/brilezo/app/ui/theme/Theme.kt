/*
 * Builds one dark Material 3 colour scheme and one typography set from the C palette, and applies
 * both to any content wrapped in BrileZoTheme.
 */
package com.brilezo.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep the darkColorScheme defaults. The High and Highest surface containers
 * share Panel2, so those two levels look the same.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = C.Indigo, onPrimary = Color.White,
    secondary = C.Cyan, onSecondary = C.Bg,
    tertiary = C.Magenta,
    background = C.Bg, onBackground = C.Text,
    surface = C.Panel, onSurface = C.Text,
    surfaceVariant = C.Panel2, onSurfaceVariant = C.Muted,
    error = C.Red, outline = C.Line2, surfaceContainerHigh = C.Panel2,
    surfaceContainerHighest = C.Panel2,
    surfaceContainer = C.Panel, surfaceContainerLow = C.Bg2,
)

/**
 * Styles not set keep Material defaults. labelSmall has no colour, so its text takes the colour of
 * its surroundings.
 */
private val type = Typography(
    headlineLarge = TextStyle(fontWeight = FontWeight.ExtraBold, fontSize = 28.sp, color = C.Text),
    headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp, color = C.Text),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 19.sp, color = C.Text),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = C.Text),
    bodyLarge = TextStyle(fontSize = 15.sp, color = C.Text, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, color = C.Text, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp, color = C.Muted, lineHeight = 18.sp),
    labelSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 10.5.sp, letterSpacing = 1.sp),
)

@Composable
fun BrileZoTheme(content: @Composable () -> Unit) {
    // Both values are built once and shared by every call, and the theme is always dark whatever
    // the system setting.
    MaterialTheme(colorScheme = scheme, typography = type, content = content)
}
