package com.branetia.app.ui

/**
 * Holds no state of its own beyond these two fields; both start null.
 */
object LyricsEntry {
    /** Lyric text to prefill, or null. */
    var pending: String? = null

    /** The song title being searched for, or null. */
    var searched: String? = null
}
