/*
 * Calls report with false and no reason; failures are swallowed, leaving reported unchanged.
 */
package com.branetia.app.ui

import androidx.compose.runtime.MutableState

// 撤销举报：成功后清除已举报状态
internal suspend fun withdrawReport(code: String, reported: MutableState<Boolean>) {
    runCatching { Originals.report(code, false, "") }
        .onSuccess { reported.value = false }
}
