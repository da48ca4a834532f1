/*
 * Deletes the record in existing, then calls Nav.pop twice; a null record or a failed delete is
 * caught by runCatching and reported through account.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account

import org.json.JSONObject

internal suspend fun deleteOriginalEdit(existing: MutableState<JSONObject?>, account: Account) {
    runCatching { Originals.delete(existing.value!!) }
        .onSuccess { Nav.pop(); Nav.pop() }
        .onFailure { account.setError(account.message(it)) }
}
