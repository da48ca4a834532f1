package com.branetia.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account
import com.branetia.app.data.Playlist
import com.branetia.app.data.Store

/**
 * Sets the account's display name and then publishes the playlist. If the name can't be set,
 * the error is shown as a toast and the busy flag is cleared.
 */
internal suspend fun playlistSaveAndPublish(
    account: Account,
    name: String,
    store: Store,
    id: String,
    playlist: Playlist,
    context: Context,
    busy: MutableState<Boolean>,
) {
    runCatching {
        account.setDisplayName(name)
    }.onSuccess {
        startPlaylistPublish(account, store, id, playlist, context, busy)
    }.onFailure {
        // Publishing only runs once the name is set, so a failed rename never reaches the publish
        // step and the busy flag must be cleared here instead.
        account.toast = account.message(it)
        busy.value = false
    }
}
