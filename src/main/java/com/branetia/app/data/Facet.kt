/*
 * Immutable name, en, slug and count record; data-class equality compares all four fields.
 */
package com.branetia.app.data

data class Facet(
    val name: String,
    val en: String,
    val slug: String,
    val count: Int
)
