package com.branetia.app.data

/** A scripture passage with Chinese (zh) and English (en) text. */
data class Verse(
    val ref: String,
    val slug: String?,
    val zh: List<Pair<String, String>>,
    val en: List<Pair<String, String>>,
)
