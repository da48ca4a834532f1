/*
 * Shows a topic header that opens the Browse tab, followed by chips for the given facets.
 */
package com.branetia.app.ui

import androidx.compose.runtime.Composable
import com.branetia.app.data.Facet

@Composable
internal fun TopicSection(topics: List<Facet>) {
    Section(t("按主题找", "Browse by topic")) { Nav.goTab(Tab.Browse) }
    FacetChips(topics, "topic")
}
