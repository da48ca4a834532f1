package com.branetia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Song

private fun readLyricsList(s: MutableState<List<Voted>>) = s.value
private fun readLyricsCount(s: androidx.compose.runtime.MutableIntState) = s.intValue
private fun readFlag(s: MutableState<Boolean>) = s.value
private fun writeFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readDismissed(s: MutableState<Boolean>) = s.value
private fun writeDismissed(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** On return from the lyrics search for this song, clears the marker and sets the flag. */
private fun lyricsSearchEffect(
    lifecycle: androidx.lifecycle.LifecycleOwner,
    song: Song,
    dismissed: MutableState<Boolean>,
    scope: androidx.compose.runtime.DisposableEffectScope
): androidx.compose.runtime.DisposableEffectResult {
    val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
        if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME && LyricsEntry.searched == song.id) {
            // Clearing the marker first makes this fire once per search, so later resumes of this
            // screen leave the flag alone.
            LyricsEntry.searched = null
            writeDismissed(dismissed, true)
        }
    }
    lifecycle.lifecycle.addObserver(obs)
    // Removing the observer on dispose stops a card that has left the composition from reacting to
    // resumes.
    return scope.onDispose { lifecycle.lifecycle.removeObserver(obs) }
}

private fun dismissAndInvoke(reload: () -> Unit, dismissed: MutableState<Boolean>) {
    // The flag is cleared before reloading, so only a later return from the search sets it again.
    writeDismissed(dismissed, false)
    reload()
}

private fun readExpanded(s: MutableState<Boolean>) = s.value
private fun writeExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** One lyric with its vote bar; lyrics with five or more reports stay folded until expanded. */
@Composable
private fun LyricCard(v: Voted, reload: () -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // The threshold is inclusive: four reports still show the body, five fold it.
    val hidden = v.reports >= 5
    Card {
        Text(
            "${kindName(v.o.optString("kind"))} · ${langName(v.o.optString("lang"))} · ${v.o.optString("author_name")}",
            style = T.sans(12), color = T.text2
        )
        if (hidden && !readExpanded(expanded)) {
            TextButton(onClick = { writeExpanded(expanded, true) }) { Text("…") }
        } else {
            Text(v.o.optString("body"), style = T.sans(16), color = T.text,
                modifier = Modifier.padding(vertical = 8.dp))
            // Treats a blank note or the literal text "null" as no note.
            val note = v.o.optString("note").takeIf { it.isNotBlank() && it != "null" }
            if (note != null) Text(note, style = T.sans(12), color = T.text2)
        }
        VoteBar(v, "branetia_lyric_votes", "lyric_id",
            "branetia_lyric_reports", reload)
    }
}
