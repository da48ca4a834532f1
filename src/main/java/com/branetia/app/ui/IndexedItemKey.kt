/*
 * Builds a lazy-list item key from this index and its item.
 */
package com.branetia.app.ui

private fun <T : Any> Int.IndexedItemKey(items: List<T>, key: (Int, T) -> Any): Any {
    return key(this, items[this])
}
