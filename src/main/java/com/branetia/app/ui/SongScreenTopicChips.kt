/*
 * Renders one clickable chip per topic name listed on the song.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.branetia.app.data.Catalog
import com.branetia.app.data.Song

@Composable
fun FlowRowScope.TopicChips(song: Song, catalog: Catalog) {
    song.topics.forEach { name ->
        val label = facetName(name, "topic")
        // The click takes the first catalog topic with that exact name and does nothing when none
        // matches.
        Chip(label, onClick = { catalog.topics.find { it.name == name }?.let { openFacet(it, "topic") } })
    }
}
