package com.branetia.app.data

import android.icu.text.Transliterator

/** Traditional -> Simplified Chinese through Android's own ICU (API 29+). */
object Chinese {
  // Building the transliterator is slow (~1.5 s), so one is made on first use and kept.
  private val t2s by lazy { Transliterator.getInstance("Traditional-Simplified") }

  @Synchronized
  fun simp(s: String): String = if (s.isEmpty()) s else t2s.transliterate(s)
}
