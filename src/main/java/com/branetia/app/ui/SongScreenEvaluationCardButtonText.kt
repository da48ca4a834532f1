/*
 * Shows the reasoning toggle label, picking show or hide wording from open; reading open.value
 * recomposes it whenever the flag flips.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.EvaluationCardButtonText(open: MutableState<Boolean>) {
    val (zh, en) = if (open.value) "收起评鉴依据" to "Hide reasoning" else "查看评鉴依据" to "See the reasoning"
    Text(t(zh, en), color = T.primary)
}
