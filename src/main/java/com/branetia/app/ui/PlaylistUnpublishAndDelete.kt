package com.branetia.app.ui

import com.branetia.app.data.Account
import com.branetia.app.data.Playlist
import com.branetia.app.data.Store

// Unpublishes the list if it was published (any failure is ignored), then deletes it and leaves the screen.
internal suspend fun unpublishAndDeletePlaylist(playlist: Playlist, store: Store, id: String, account: Account) {
    // Unpublish errors are swallowed so the local delete and navigation still happen even when the
    // remote call fails.
    if (playlist.published != null) runCatching { account.publish(playlist, false) }
    store.delete(id)
    Nav.pop()
}
