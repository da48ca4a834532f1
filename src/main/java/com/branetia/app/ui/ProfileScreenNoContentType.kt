package com.branetia.app.ui

/**
 * Returns null for every item, so all rows share the default content type.
 */
object ProfileScreenNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
