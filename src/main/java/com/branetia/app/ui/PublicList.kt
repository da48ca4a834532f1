/*
 * Maps one JSON object onto an immutable public song-list record through the companion's of.
 */
package com.branetia.app.ui

import com.branetia.app.data.Account
import com.branetia.app.data.strings

import org.json.JSONObject

data class PublicList(
    val code: String,
    val name: String,
    val songs: List<String>,
    val author: String,
    val authorCode: String?,
    val published: Long?,
    val forks: Int,
    val plan: String?
) {
    companion object {
        /**
         * Absent strings become empty and absent forks become 0; a JSON-null or empty author_code
         * becomes null, an empty author_name falls back to 弟兄姊妹, and plan keeps the raw JSON text.
         */
        fun of(o: JSONObject) = PublicList(
            code = o.optString("public_id"),
            name = o.optString("name"),
            songs = o.optJSONArray("song_ids").strings(),
            author = o.optString("author_name").ifEmpty { "弟兄姊妹" },
            authorCode = if (o.isNull("author_code")) null
            else o.optString("author_code").ifEmpty { null },
            published = Account.time(o.optString("published_at")),
            forks = o.optInt("forks"),
            plan = o.optJSONObject("plan")?.toString()
        )
    }
}
