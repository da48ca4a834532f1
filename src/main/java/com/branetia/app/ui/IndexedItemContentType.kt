package com.branetia.app.ui

/**
 * An out-of-range receiver still throws, though the result is always null.
 */
private fun <T : Any> Int.IndexedItemContentType(items: List<T>): Any? {
    // The item is read, but every item shares the default null content type.
    items[this]
    return null
}
