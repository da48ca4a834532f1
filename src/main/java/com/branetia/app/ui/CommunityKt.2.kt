package com.branetia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Evaluation
import com.branetia.app.data.Song
import com.branetia.app.data.objects
import org.json.JSONArray
import org.json.JSONObject

/*
 * Objections panel: loads the objections for a song, lists them as cards
 * with vote bars, and offers the button for filing a new objection.
 */
@Composable
fun Objections(s: Song, ev: Evaluation) {
    val rows = remember { mutableStateOf<List<Voted>?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // Reloads when the song changes, when a vote bumps tick, or when sign-in state flips, so
    // counts and the list match the current account.
    LaunchedEffect(s.id, tick, TovApp.account.signedIn) {
        // Any failure, including a non-array reply, leaves an empty list rather than keeping stale
        // rows.
        rows.value = runCatching {
            val r = TovApp.account.call("branetia_song_objections", JSONObject().put("p_song_id", s.id))
            (r as? JSONArray).objects().map { Voted(it) }.filter { it.o.optString("status") != "hidden" }
        }.getOrElse { emptyList() }
    }
    SectionTitle(t("不同意这个评鉴？", "Disagree with this review?"))
    // Null means the first load has not finished, so no cards are drawn yet.
    rows.value?.forEach { v ->
        var open by remember { mutableStateOf(false) }
        Card {
            Text(targetName(v.o.optString("target")) + " · " + v.o.optString("author_name"), color = T.text2, style = T.sans(12))
            // Heavily reported objections stay collapsed until the user opens them
            if (v.reports >= 5 && !open) {
                TextButton({ open = true }) { Text(t("已被举报，点此查看", "Reported — tap to view")) }
            } else {
                Text(v.o.optString("reason"), modifier = Modifier.padding(vertical = 6.dp), color = T.text, style = T.sans(15))
                // org.json's optString turns a JSON null into the text "null", which must not be
                // shown as scripture.
                v.o.optString("scripture").takeIf { it.isNotBlank() && it != "null" }?.let {
                    Text(t("经文：", "Scripture: ") + it, color = T.text2, style = T.sans(13))
                }
            }
            // Bumping tick re-runs the effect above so the list is refetched after a vote or
            // report.
            VoteBar(v, "branetia_objection_agrees", "objection_id", "branetia_objection_reports") { tick++ }
        }
    }
    SecondaryButton(t("我不同意", "I disagree"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        if (!needLogin()) Nav.push(Route.Objection(s.id))
    }
}
