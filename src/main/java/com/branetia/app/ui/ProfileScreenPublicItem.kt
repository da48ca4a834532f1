/*
 * Renders one lazy-list row by drawing the public list at the given index.
 */
package com.branetia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ProfileScreenPublicItem(val items: List<PublicList>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PublicRow(items[index])
    }
}
