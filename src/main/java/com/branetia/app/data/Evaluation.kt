/*
 * Holds one scored evaluation: a theology number, three Part ratings, question pairs, tags,
 * summaries and rubricVersion.
 */
package com.branetia.app.data

data class Evaluation(
    val theology: Double,
    val biblical: Part,
    val focus: Part,
    val clarity: Part,
    val questions: List<Pair<String, String>>,
    val contentTags: List<String>,
    val depth: String,
    val summary: String,
    val summaryEn: String,
    val rubricVersion: String
)
