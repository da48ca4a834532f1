/*
 * Maps each index to the key of the public list there.
 */
package com.branetia.app.ui

class ProfileScreenItemKey(val key: (PublicList) -> Any, val items: List<PublicList>) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
