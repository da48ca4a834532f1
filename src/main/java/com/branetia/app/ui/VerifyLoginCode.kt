/*
 * Checks the entered email and code with the account, then clears the busy flag once verification
 * returns.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account

internal suspend fun verifyLoginCode(
    account: Account,
    email: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    account.verify(getLoginEmail(email), getLoginCode(code))
    setLoginBusy(busy, false)
}
