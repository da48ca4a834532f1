/*
 * Forwards a playlist publish request, with its id, store, context and busy flag, unchanged to
 * publishPlaylist and returns its result.
 */
package com.branetia.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account
import com.branetia.app.data.Playlist
import com.branetia.app.data.Store

internal suspend fun startPlaylistPublish(
    account: Account, store: Store, id: String, playlist: Playlist,
    context: Context, busy: MutableState<Boolean>,
) = publishPlaylist(account, store, id, playlist, context, busy)
