/*
 * Groups four Compose colors into one value, compared by content.
 */
package com.branetia.app.ui

import androidx.compose.ui.graphics.Color

data class CoverTone(val c1: Color, val c2: Color, val ink: Color, val acc: Color)
