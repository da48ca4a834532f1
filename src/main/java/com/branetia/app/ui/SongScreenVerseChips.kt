/*
 * Lists the song's scripture lines as chips on the soft background; clicking one stores that line
 * in verseState, replacing any earlier choice.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.branetia.app.data.Song

@Composable
fun FlowRowScope.VerseChips(song: Song, verseState: MutableState<String>) {
    song.scripture.forEach { line ->
        Chip(line, bg = T.soft, fg = T.text, onClick = { verseState.value = line })
    }
}
