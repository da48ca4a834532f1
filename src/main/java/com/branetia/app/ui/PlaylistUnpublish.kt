/*
 * Asks the account to unpublish a playlist and shows any failure as a toast.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account
import com.branetia.app.data.Playlist

internal suspend fun unpublishPlaylist(account: Account, playlist: Playlist,
                                      busy: MutableState<Boolean>) {
    runCatching { account.publish(playlist, false) }.onFailure { account.setToast(account.message(it)) }
    // Reached even after a failure.
    setBusy(busy, false)
}
