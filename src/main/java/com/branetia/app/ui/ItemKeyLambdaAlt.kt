package com.branetia.app.ui

/**
 * Same mapping as ItemKeyLambda: position to key of the element there.
 */
class ItemKeyLambdaAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
