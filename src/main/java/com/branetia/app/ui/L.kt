package com.branetia.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

import java.util.Locale

/**
 * The reader's language preference — one switch flips every bilingual string in the app
 * between 中文 and English (see [t]). Defaults from the system language.
 * Backed by SharedPreferences and observable for Compose.
 */
object L {
    private val enState = mutableStateOf(false)
    private var prefs: SharedPreferences? = null

    /** True → English; false → 中文. Observable from composables. */
    var en: Boolean
        get() = enState.value
        private set(value) { enState.value = value }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
        // With no saved choice, English is used for any system language other than "zh".
        en = prefs!!.getBoolean("en", Locale.getDefault().language != "zh")
    }

    fun set(v: Boolean) {
        en = v
        // Before init, prefs is null: the switch still flips in memory but is not persisted.
        prefs?.edit()?.putBoolean("en", v)?.apply()
    }
}
