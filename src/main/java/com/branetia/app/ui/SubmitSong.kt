/*
 * Sends the song form through a remote call; success sets done, and failure shows the error as a
 * toast.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account
import org.json.JSONObject

internal suspend fun submitSong(account: Account, kind: MutableState<String>, title: MutableState<String>, artist: MutableState<String>, link: MutableState<String>, note: MutableState<String>, email: MutableState<String>, done: MutableState<Boolean>, busy: MutableState<Boolean>) {
  runCatching {
    // Text fields are trimmed, while kind is sent as given.
    account.call("branetia_submit_song", JSONObject()
      .put("p_kind", kind.value).put("p_title", title.value.trim())
      .put("p_artist", artist.value.trim()).put("p_link", link.value.trim())
      .put("p_note", note.value.trim()).put("p_email", email.value.trim())
      .put("p_from", "android"))
  }.onSuccess { done.value = true }.onFailure { account.setToast(account.message(it)) }
  // This line runs after either outcome, because runCatching catches the failure.
  busy.value = false
}
