/*
 * Saves a new display name and, on success, copies it into the cached profile; on failure, shows
 * the error as a toast.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account

internal suspend fun updateDisplayName(
    account: Account,
    name: String,
    profile: MutableState<Pair<String, String>?>,
) {
    runCatching { account.setDisplayName(name) }
        .onSuccess { setMeProfile(profile, getMeProfile(profile)?.copy(second = name)) }
        .onFailure { account.setToast(account.message(it)) }
}
