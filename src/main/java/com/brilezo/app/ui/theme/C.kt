/*
 * Holds the app's fixed colours and three gradient brushes in one object, which the theme's colour
 * scheme and text styles read. Each capitalised value has a lowercase alias pointing at the same
 * value.
 */
package com.brilezo.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Brand colour palette
object C {
    val Bg = Color(0xFF060A1C); val Bg2 = Color(0xFF0A1029); val Panel = Color(0xFF111A3A)
    /**
     * Without a JvmName, a getter for "bg" and one for "Bg" would both compile to getBg and clash
     * on the JVM, so each alias gets its own getter name.
     */
    @get:JvmName("bgLc") val bg = Bg; @get:JvmName("bg2Lc") val bg2 = Bg2; @get:JvmName("panelLc") val panel = Panel
    /**
     * The top byte is alpha, so both line colours are see-through. Line is about 18% opaque and
     * Line2 about 32%, which makes Line2 the stronger outline.
     */
    val Panel2 = Color(0xFF18224A); val Line = Color(0x2E7A8CFF); val Line2 = Color(0x527A8CFF)
    @get:JvmName("panel2Lc") val panel2 = Panel2; @get:JvmName("lineLc") val line = Line; @get:JvmName("line2Lc") val line2 = Line2
    val Text = Color(0xFFE9EDFF); val Muted = Color(0xFF98A2C9)
    @get:JvmName("textLc") val text = Text; @get:JvmName("mutedLc") val muted = Muted
    val Cyan = Color(0xFF22D3EE); val Indigo = Color(0xFF6366F1); val Violet = Color(0xFF8B5CF6)
    @get:JvmName("cyanLc") val cyan = Cyan; @get:JvmName("indigoLc") val indigo = Indigo; @get:JvmName("violetLc") val violet = Violet
    val Magenta = Color(0xFFD946EF); val Pink = Color(0xFFF472B6); val Green = Color(0xFF34D399)
    @get:JvmName("magentaLc") val magenta = Magenta; @get:JvmName("pinkLc") val pink = Pink; @get:JvmName("greenLc") val green = Green
    val Amber = Color(0xFFFBBF24); val Red = Color(0xFFF87171); val Blue = Color(0xFF60A5FA)
    @get:JvmName("amberLc") val amber = Amber; @get:JvmName("redLc") val red = Red; @get:JvmName("blueLc") val blue = Blue

    /**
     * Runs left to right across its bounds, with the three stops spread evenly.
     */
    val Grad = Brush.horizontalGradient(listOf(Cyan, Indigo, Color(0xFFA855F7)))
    @get:JvmName("gradLc") val grad = Grad
    val GradPoints = Brush.horizontalGradient(listOf(Amber, Pink, Color(0xFFA855F7)))
    @get:JvmName("gradPointsLc") val gradPoints = GradPoints
    /**
     * The stops repeat the Cyan and Violet hex values at about 16% alpha. With no offsets given,
     * the gradient runs from the top-left to the bottom-right of the area it fills.
     */
    val GradSoft = Brush.linearGradient(
        listOf(Color(0x2922D3EE), Color(0x298B5CF6)),
    )
    @get:JvmName("gradSoftLc") val gradSoft = GradSoft
}
