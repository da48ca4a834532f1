/*
 * Applies a Material 3 color scheme chosen by the system dark-mode setting, and picks Chinese or
 * English text by the selected language.
 */
package com.branetia.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun TovTheme(content: @Composable () -> Unit) {
    // Only primary, background and surface are set, so every other color role keeps the Material
    // default for that mode.
    val scheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFFA88BFF), background = Color(0xFF0B1020), surface = Color(0xFF11182B))
    } else {
        lightColorScheme(primary = Color(0xFF6C4BD4), background = Color(0xFFF7F9FF), surface = Color.White)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

// Returns the English text when English is selected, otherwise the Chinese one.
fun t(zh: String, en: String) = if (L.en) en else zh
