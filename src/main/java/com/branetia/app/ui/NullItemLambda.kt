/*
 * Stateless function that ignores its argument and always returns null.
 */
package com.branetia.app.ui

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
