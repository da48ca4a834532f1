/*
 * Adds an evaluation's chips to a flow row: a depth chip only when depth is non-empty, then one
 * tag-colored chip per content tag.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.branetia.app.data.Evaluation

@Composable
fun FlowRowScope.EvaluationCardFlowRow(evaluation: Evaluation) {
    if (evaluation.depth.isNotEmpty()) Chip(t("神学深度：", "Depth: ") + evaluation.depth)
    evaluation.contentTags.forEach { tag -> Chip(tag, bg = T.tagContentBg, fg = T.tagContent) }
}
