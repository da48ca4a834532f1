/*
 * Holds one song's catalogue metadata and builds one search string from five of its text fields at
 * construction.
 */
package com.branetia.app.data

/**
 * `key` is the precomputed simplified-Chinese + lowercase search haystack.
 */
data class Song(
    val id: String,
    val title: String,
    val altTitle: String,
    val artist: String,
    val albums: List<String>,
    val publisher: String,
    val lyricist: String,
    val composer: String,
    val year: String,
    val isTranslation: Boolean,
    val originalTitle: String,
    val translator: String,
    val lang: String,
    val work: String,
    val topics: List<String>,
    val books: List<String>,
    val scripture: List<String>,
    val theology: Double?,
    val titleEn: String,
    val cover: String,
    val youtube: String = "",
    val audio: Boolean = false,
) {
    /**
     * Only these five fields are searchable. Since key is outside the primary constructor, equals
     * and hashCode ignore it, and copy() recomputes it. Empty fields still add separating spaces.
     */
    val key: String = Chinese.simp(
        listOf(title, altTitle, titleEn, originalTitle, artist).joinToString(" ")
    ).lowercase()
}
