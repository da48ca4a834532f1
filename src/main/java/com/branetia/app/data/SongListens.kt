package com.branetia.app.data

import android.content.Context

/** Listens counted on this device, per song id (the song chart ranks by them). */
class SongListens(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("listens", Context.MODE_PRIVATE)

    fun add(id: String) { prefs.edit().putInt(id, prefs.getInt(id, 0) + 1).apply() }

    fun top(n: Int): List<Pair<String, Int>> =
        prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.sortedByDescending { it.second }.take(n)
}
