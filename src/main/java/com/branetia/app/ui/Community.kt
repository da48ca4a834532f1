package com.branetia.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.branetia.app.TovApp
import kotlinx.coroutines.launch

// Language tags and their display names.
val LANGS = listOf(
    "zh-Hans" to "简体中文", "zh-Hant" to "繁體中文", "en" to "English",
    "ko" to "한국어", "ja" to "日本語", "es" to "Español",
    "id" to "Bahasa Indonesia", "other" to "其他",
)
/**
 * An unknown code falls back to the code itself.
 */
fun langName(code: String): String =
    if (code == "other") t("其他", "Other") else LANGS.firstOrNull { it.first == code }?.second ?: code
/**
 * Any kind other than translation or adaptation shows as Original.
 */
fun kindName(k: String): String = t(
    when (k) { "translation" -> "翻译"; "adaptation" -> "改编"; else -> "原词" },
    when (k) { "translation" -> "Translation"; "adaptation" -> "Adaptation"; else -> "Original" },
)

/** Agree / disagree / report bar for a voted item. */
@Composable
private fun VoteBar(
    voted: Voted, column: String, table: String, reportColumn: String, onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope(); val account = TovApp.account
    fun act(work: suspend () -> Unit) {
        if (needLogin()) return
        // onDone runs after success and after failure, so the caller refreshes either way; an
        // error shows as a toast instead of propagating.
        scope.launch { runCatching { work() }.onFailure { account.setToast(account.message(it)) }; onDone() }
    }
    val filter = "$table=eq.${voted.id}&user_id=eq.${account.session?.userId}"
    Row(verticalAlignment = Alignment.CenterVertically) {
        // d is the stored stance: 1 for agree, -1 for disagree. It goes into the JSON body
        // unquoted, as a number.
        listOf(1 to "👍 " + t("支持", "Agree") + " ${voted.agrees}",
               -1 to "👎 " + t("不支持", "Disagree") + " ${voted.disagrees}").forEach { (d, label) ->
            TextButton(onClick = {
                act {
                    val s = account.session!!
                    // Tapping the stance already held withdraws it. Otherwise the upsert keyed on
                    // column and user_id keeps one row per user and item, so switching from 1 to
                    // -1 replaces the old stance.
                    if (voted.myStance == d) {
                        account.db("$table?$filter", token = s.accessToken, method = "DELETE", returnRepresentation = false)
                    } else {
                        val body = "[{\"$column\":\"${voted.id}\",\"user_id\":\"${s.userId}\",\"stance\":$d}]"
                        account.db(table, body, s.accessToken, upsertConflict = "$column,user_id",
                            ignoreDuplicates = false, returnRepresentation = false)
                    }
                }
            }) { Text(label, color = if (voted.myStance == d) T.primary else T.text2) }
        }
        Spacer(Modifier.weight(1f))
        // The report button is hidden on the user's own items.
        if (!voted.mine) TextButton(onClick = {
            act {
                val s = account.session!!
                // Tapping again withdraws an existing report.
                if (voted.reported) account.db("$table?$filter", token = s.accessToken, method = "DELETE", returnRepresentation = false)
                else {
                    val body = "[{\"$reportColumn\":\"${voted.id}\",\"user_id\":\"${s.userId}\"}]"
                    account.db(table, body, s.accessToken, returnRepresentation = false)
                }
            }
        }) {
            Text(if (voted.reported) t("已举报", "Reported") else t("举报", "Report"),
                color = T.text3, style = T.sans(13))
        }
    }
}
