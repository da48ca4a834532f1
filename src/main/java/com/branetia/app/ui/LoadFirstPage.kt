package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import com.branetia.app.TovApp

import org.json.JSONObject

// 以 reset=true 重新加载
internal suspend fun loadFirstPage(
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    mine: MutableState<List<JSONObject>>
) = load(rows, more, mine, true)

/**
 * One page of the feed: reset loads the first page and my own tracks; otherwise the next page
 * after the last row shown (its created_at is the cursor) is added. A full page means more may follow.
 */
internal suspend fun load(
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    mine: MutableState<List<JSONObject>>,
    reset: Boolean
) {
    val account = TovApp.account
    runCatching {
        val page = Originals.list(if (reset) null else rows.value.lastOrNull()?.str("created_at"))
        rows.value = if (reset) page else rows.value + page
        more.value = page.size >= 50
        if (reset) mine.value = Originals.mine()
    }.onFailure { account.setToast(account.message(it)) }
}
