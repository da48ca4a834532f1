/*
 * Orders items by agrees minus disagrees, highest net score first.
 */
package com.branetia.app.ui

import kotlin.comparisons.compareValues

class ScoreDescending : Comparator<Voted> {
  override fun compare(a: Voted, b: Voted): Int = compareValues(b.agrees - b.disagrees, a.agrees - a.disagrees)
}
