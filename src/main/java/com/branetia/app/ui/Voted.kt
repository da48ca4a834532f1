/*
 * Reads vote counts and flags from a wrapped JSON object on each access, so missing keys give zero
 * or false.
 */
package com.branetia.app.ui

import org.json.JSONObject

data class Voted(val o: JSONObject) {
    val id get() = o.optLong("id")
    val agrees get() = o.optInt("agrees")
    val disagrees get() = o.optInt("disagrees")
    val reports get() = o.optInt("reports")
    /**
     * An explicit JSON null stance also reads as 0.
     */
    val myStance get() = if (o.isNull("my_stance")) 0 else o.optInt("my_stance")
    val reported get() = o.optBoolean("reported")
    val mine get() = o.optBoolean("mine")
}
