/*
 * Lists every screen destination as one closed set: screens without arguments are singleton data
 * objects, and screens needing an id, code, query or list carry it as data-class fields, so two
 * routes with equal arguments compare equal.
 */
package com.branetia.app.ui

/** Navigation routes. */
sealed class Route {
    data object Login : Route()
    data class Song(val id: String) : Route()
    data class Playlist(val id: String) : Route()
    data object Originals : Route()
    data class Original(val code: String) : Route()
    data object Favorites : Route()
    data object NowPlaying : Route()
    data class Lyrics(val songId: String) : Route()
    data class Shared(val code: String) : Route()
    data class Profile(val code: String) : Route()
    data object Submit : Route()
    data class OriginalEdit(val code: String?) : Route()
    /**
     * The query defaults to empty, so Search() alone is a valid route.
     */
    data class Search(val q: String = "") : Route()
    /**
     * url defaults to null, so this route can be built from a title and ids alone.
     */
    data class Songs(val title: String, val ids: List<String>, val url: String? = null) : Route()
    data class Objection(val songId: String) : Route()
    /** "songs" or "users". */
    data class Chart(val type: String) : Route()
}
