/*
 * Asks the account to send a login code to the entered email, stores whether sending succeeded,
 * then clears the busy flag.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account

internal suspend fun sendLoginCode(
    account: Account,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    setLoginSent(sent, account.sendCode(getLoginEmail(email)))
    setLoginBusy(busy, false)
}
