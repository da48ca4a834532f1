/*
 * Reports code with the current reason text; success sets reported and shows a bilingual toast,
 * while a thrown failure is silently ignored.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import com.branetia.app.data.Account

internal suspend fun reportWithReason(
    code: String,
    reason: MutableState<String>,
    account: Account,
    reported: MutableState<Boolean>
) {
    runCatching { Originals.report(code, true, reason.value) }
        .onSuccess {
            reported.value = true
            account.toast = t("已举报，谢谢", "Reported. Thank you")
        }
}
