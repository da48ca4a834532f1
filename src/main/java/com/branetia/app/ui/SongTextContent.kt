/*
 * Shows a song's text either as the chord chart or as the song JSON's lyrics field, switched by
 * showChords.
 */
package com.branetia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// 歌词正文：和弦视图用等宽字体(13sp)并可横向滚动，歌词视图行高 28sp。
@Composable
fun SongTextContent(chordText: String?, song: JSONObject, showChords: MutableState<Boolean>) {
    // When showChords is true, chordText must be non-null, since !! throws otherwise; the scroll
    // state is remembered so the horizontal offset survives recomposition.
    if (showChords.value) Text(
        chordText!!,
        color = T.text,
        fontSize = 13.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.horizontalScroll(rememberScrollState())
    )
    else Text(
        song.optString("lyrics"),
        color = T.text,
        lineHeight = 28.sp,
        style = T.sans(16)
    )
}
