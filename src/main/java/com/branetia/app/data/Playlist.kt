/*
 * Playlist of song strings with an updated Long; the five trailing fields default to null.
 */
package com.branetia.app.data

data class Playlist(
    val id: String,
    val name: String,
    val songs: List<String>,
    val updated: Long,
    val deleted: Long? = null,
    val plan: String? = null,
    val code: String? = null,
    val published: Long? = null,
    val forkedFrom: String? = null
)
