package com.branetia.app.ui

/**
 * Holds no state of its own beyond these two fields; both start null.
 */
object LyricsEntry {
    /** The id of the song whose lyrics post waits for sign-in, or null. */
    var pending: String? = null

    /** The id of the song whose lyrics were last searched for online, or null. */
    var searched: String? = null
}
