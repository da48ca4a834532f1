package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/** Public lists, one row per list. */
internal fun LazyListScope.weekItems(items: List<PublicList>) {
    // Without a key, rows are tracked by position, so inserts shift state.
    items(items) { list ->
        PublicRow(list)
    }
}
