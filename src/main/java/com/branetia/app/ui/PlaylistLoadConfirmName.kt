package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account

// Resolve the confirmation name: profile name, else the session's name.
internal suspend fun loadConfirmName(account: Account, confirmName: MutableState<String>) {
    // Any profile failure is swallowed and treated like a missing name.
    val name = runCatching { account.myProfile().second }.getOrNull()
    // An empty profile name also falls back to the session name, then to "".
    if (!name.isNullOrEmpty()) setConfirmName(confirmName, name)
    else setConfirmName(confirmName, account.session?.name ?: "")
}
