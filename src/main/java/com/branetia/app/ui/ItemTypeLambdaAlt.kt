package com.branetia.app.ui

/**
 * Same mapping as ItemTypeLambda: position to content type of the element there.
 */
class ItemTypeLambdaAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
