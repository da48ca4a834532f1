/*
 * Keeps navigation in Compose snapshot state, so composables reading tab or stack recompose when
 * they change; switching tabs empties the route stack.
 */
package com.branetia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Tiny global navigation state: which tab + a back-stack of routes. */
object Nav {
    var tab by mutableStateOf(Tab.Home)
    val stack: SnapshotStateList<Route> = mutableStateListOf()

    fun push(r: Route) { stack.add(r) }
    /**
     * Popping an empty stack does nothing instead of throwing.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    fun goTab(t: Tab) { tab = t; stack.clear() }
}
