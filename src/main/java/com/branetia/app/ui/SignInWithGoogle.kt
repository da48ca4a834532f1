/*
 * Runs Google sign-in for the account, then clears the busy flag once sign-in returns.
 */
package com.branetia.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.branetia.app.data.Account

internal suspend fun signInWithGoogle(account: Account, ctx: Context, busy: MutableState<Boolean>) {
    // The context must be an Activity, or this cast throws.
    account.signInGoogle(ctx as Activity)
    setLoginBusy(busy, false)
}
