/*
 * Turns a lazy-list index into a key from the index and its item.
 */
package com.branetia.app.ui

class PlaylistScreenItemKey(val key: (Int, String) -> Any, val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(index, items[index])
}
