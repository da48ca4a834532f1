package com.branetia.app.ui

/**
 * Returns null for every item, so the list falls back to its default keys.
 */
object ProfileScreenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
