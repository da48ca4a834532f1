/*
 * Supplies the app's palette and text styles from one object. Most colors are composable getters
 * that call isSystemInDarkTheme on every read and return a dark or a light ARGB value, so they can
 * only be read inside composable code. text3, navy and error are plain values shared by both
 * modes. Two helpers turn an integer size into a TextStyle in sp.
 */
package com.branetia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.branetia.app.R

object T {
    val bg: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF0B1020) else Color(0xFFF7F9FF)
    val surface: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF11182B) else Color(0xFFFFFFFF)
    val soft: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF151F35) else Color(0xFFF1F4FA)
    val text: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF7F9FF) else Color(0xFF242323)
    val text2: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFAEB9CC) else Color(0xFF64748B)
    /**
     * Plain val, not a getter, so it is the same in both modes and can be read outside
     * composition.
     */
    val text3 = Color(0xFF8794AA)
    val border: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF293650) else Color(0xFFD9DFE8)
    val divider: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF202B43) else Color(0xFFE7EBF1)
    val primary: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFA88BFF) else Color(0xFF6C4BD4)
    val primarySoft: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF241B45) else Color(0xFFF5F1FF)
    val navy = Color(0xFF183A6A)
    /**
     * Returns exactly the same pair of colors as primary.
     */
    val theology: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFA88BFF) else Color(0xFF6C4BD4)
    val theologyEmpty: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF3B2F66) else Color(0xFFDDD1FF)
    val gold: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFE9AA5D) else Color(0xFFBD6F1F)
    val tagContentBg: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF33240F) else Color(0xFFFFF8EB)
    val tagContent: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF6C98B) else Color(0xFF995516)
    val error = Color(0xFFB91C1C)

    // Bold title font used by serif()
    private val titleFont = FontFamily(
        Font(R.font.branetia_title_bold, FontWeight.Bold),
    )
    /**
     * Always bold and always the bundled title font; serif(20) gives 20.sp bold text in that font.
     */
    fun serif(size: Int): TextStyle = TextStyle(fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = titleFont)
    /**
     * Leaves the font family unset and uses Normal weight unless w is given, so sans(14) gives
     * 14.sp regular text.
     */
    fun sans(size: Int, w: FontWeight = FontWeight.Normal): TextStyle = TextStyle(fontSize = size.sp, fontWeight = w)
}
