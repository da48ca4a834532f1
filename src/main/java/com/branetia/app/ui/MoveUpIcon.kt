/*
 * Draws the localized move-up arrow for a queue row.
 */
package com.branetia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun MoveUpIcon(index: Int) {
    // Row 0 is already at the top, so its arrow takes the divider color instead of text2.
    Icon(
        Icons.Outlined.KeyboardArrowUp,
        contentDescription = t("上移", "Move up"),
        tint = if (index > 0) T.text2 else T.divider,
    )
}
