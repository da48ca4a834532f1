/*
 * Draws the profile header with the name and a count of public lists, both read from the shared
 * states.
 */
package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileScreenHeader(val nameState: MutableState<String?>, val listsState: MutableState<List<PublicList>>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The name state must be set before this runs, or it throws.
        Header(
            nameState.value!!,
            t(
                "${listsState.value.size} 张公开歌单",
                "${listsState.value.size} public playlists"
            )
        )
    }
}
