package com.branetia.app.data

import org.json.JSONArray
import org.json.JSONObject

/** The strings of a JSON array, in order; a missing array gives an empty list. */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

/** The objects of a JSON array, in order, skipping entries that are not objects. */
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
