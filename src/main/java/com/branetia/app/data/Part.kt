/*
 * One rated part: Double stars, reason and reasonEn texts, plus quoted and refs lists.
 */
package com.branetia.app.data

data class Part(
    val stars: Double,
    val reason: String,
    val reasonEn: String,
    val quoted: List<String>,
    val refs: List<String>
)
