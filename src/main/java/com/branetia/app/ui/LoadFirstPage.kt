package com.branetia.app.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

// 以 reset=true 重新加载
private suspend fun loadFirstPage(
    rows: MutableState<List<JSONObject>>,
    more: MutableState<Boolean>,
    mine: MutableState<List<JSONObject>>
) = load(rows, more, mine, true)
