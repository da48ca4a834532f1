/*
 * Maps each index to the content type of the public list there.
 */
package com.branetia.app.ui

class ProfileScreenContentType(val contentType: (PublicList) -> Any?, val items: List<PublicList>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
