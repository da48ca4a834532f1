package com.branetia.app.ui

// Every item has the same (null) content type.
class PlaylistScreenContentType(val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept only for its bounds check; an out-of-range index still throws.
        items[index]
        return null
    }
}
