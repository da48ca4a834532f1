/*
 * Flips the user's report on an item: an existing report is deleted, otherwise a row keyed by the
 * item's id is inserted.
 */
package com.branetia.app.ui

import com.branetia.app.data.Account
import org.json.JSONObject

suspend fun toggleReport(item: Voted, account: Account, reportTable: String, match: String, key: String) = when {
  item.reported -> account.write("rest/v1/$reportTable?$match", "DELETE").let {}
  else -> account.write("rest/v1/$reportTable", body = JSONObject().put(key, item.id)).let {}
}
