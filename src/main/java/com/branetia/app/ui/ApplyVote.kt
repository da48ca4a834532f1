/*
 * Writes the change from an item's current stance to a chosen one.
 */
package com.branetia.app.ui

import com.branetia.app.data.Account
import org.json.JSONObject

private suspend fun applyVote(item: Voted, stance: Int, account: Account, table: String, match: String, key: String) = when {
  // Choosing the current stance again deletes the row; stance zero means no row exists yet, so one
  // is inserted.
  item.myStance == stance -> account.write("rest/v1/$table?$match", "DELETE").let {}
  item.myStance == 0 -> account.write("rest/v1/$table", body = JSONObject().put(key, item.id).put("stance", stance)).let {}
  else -> account.write("rest/v1/$table?$match", "PATCH", JSONObject().put("stance", stance)).let {}
}
