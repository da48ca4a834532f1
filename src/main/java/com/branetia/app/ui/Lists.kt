/*
 * Builds the playlist screens and their helpers. These are the lists overview (favorites, my
 * playlists, Don't play songs and this week's public lists), the favorites screen, one playlist
 * with publish, share and delete, a shared public list, and an author's profile. Screens read the
 * app-wide Store, Catalog and Account from TovApp and recompose from their state. Backend work
 * runs in coroutines whose outcome lands in Account.toast or in local state. A busy flag is set
 * before a publish step starts and disables the buttons; publishPlaylist and the confirm-name step
 * clear it when they finish.
 */
package com.branetia.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import com.branetia.app.data.Playlist
import com.branetia.app.data.Store
import com.branetia.app.data.objects
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

// ── State accessors and click actions of the list screens ──

internal fun setBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/**
 * confirmName is the text the publish dialog opens with; PlaylistScreen fills it before showing
 * the dialog.
 */
internal fun setConfirmName(confirmName: MutableState<String>, name: String) { confirmName.value = name }

/** Opens one of my playlists. */
class PlaylistClickAction(private val p: Playlist) : () -> Unit {
    /**
     * Pushes the route by id, so the playlist screen re-reads the current list from the Store
     * rather than using this copy.
     */
    override fun invoke() = Nav.push(Route.Playlist(p.id))
}

/** Restores a song marked Don't play. */
internal class MyListsOnClick(private val store: Store, private val id: String) : () -> Unit {
    /**
     * The id is in the skip list, so toggling the SKIP mark takes it off and the song plays again.
     */
    override fun invoke() { store.toggle(Store.SKIP, id) }
}

@Composable
internal fun ListsButtonContent() {
    Text(t("恢复播放", "Restore"), color = T.primary, style = T.sans(14, FontWeight.Medium))
}

/** A playlist row's trailing content: play from this song, remove it from the list. */
internal fun playlistSongContent(store: Store, id: String, index: Int, songId: String): @Composable () -> Unit = {
    RowPlay(store.get(id)?.songs.orEmpty(), songId)
    IconButton(onClick = { store.toggleIn(id, songId) }) {
        // The song is in this list, so toggleIn takes it out. The RowPlay above reads the Store's
        // current songs each time it composes.
        Icon(Icons.Outlined.RemoveCircleOutline, t("移出歌单", "Remove from playlist"), tint = T.text3)
    }
}

/**
 * The public address of a published list, built from its code; the playlist screen and
 * publishPlaylist both use it.
 */
fun playlistLink(code: String) = "https://app.example/p/$code"

/** Publishes the list, keeps its code on it (Account.publish) and offers the share link. */
internal suspend fun publishPlaylist(
    account: Account, store: Store, id: String, playlist: Playlist,
    context: Context, busy: MutableState<Boolean>,
) {
    // Publishes the Store's current version while it exists, falling back to the given copy.
    // Success without a code shows the toast but offers no share, and a failure puts the error
    // text in the toast. Either way busy is cleared at the end.
    runCatching { account.publish(store.get(id) ?: playlist, true) }
        .onSuccess { code ->
            account.toast = t("已公开", "Published")
            if (code != null) share(context, "${playlist.name}\n${playlistLink(code)}")
        }
        .onFailure { account.toast = account.message(it) }
    setBusy(busy, false)
}

// ── Public lists from the backend ──

/** Published lists, newest first; filters: p_code (one list), p_author (a profile code), p_since (ISO time). */
internal suspend fun publicLists(account: Account, args: JSONObject): List<PublicList> =
    (account.call("branetia_public_playlists", args) as? JSONArray).objects().map { PublicList.of(it) }

/**
 * 7 × 86400 = 604800 s, so p_since is the instant one week before now in ISO form. lim caps the
 * answer at 50 lists.
 */
internal suspend fun weekLists(account: Account): List<PublicList> = publicLists(account,
    JSONObject().put("lim", 50).put("p_since", Instant.now().minusSeconds(7 * 86400L).toString()))

// ── Screens ──

@Composable
fun ListsScreen() {
    val store = TovApp.store
    val mine = store.playlists
    val skip = store.skip
    var creating by remember { mutableStateOf(false) }
    var week by remember { mutableStateOf<List<PublicList>?>(null) }
    // Runs once when the screen enters composition. week stays null (loading) until the call
    // answers, and a failure becomes an empty list, which shows the same message as a week with
    // none.
    LaunchedEffect(Unit) { week = runCatching { weekLists(TovApp.account) }.getOrDefault(emptyList()) }
    // Saving creates the list and opens it right away by its new id.
    if (creating) NameDialog(t("新建歌单", "New playlist"), "", onDismiss = { creating = false },
        onSave = { n -> Nav.push(Route.Playlist(store.create(n).id)) })

    LazyColumn(Modifier.fillMaxSize()) {
        item { Header(t("歌单", "Playlists"), t("${mine.size} 张我的歌单", "${mine.size} playlists of mine")) }
        item {
            Row(Modifier.fillMaxWidth().clickable { Nav.push(Route.Favorites) }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Favorite, null, tint = T.primary, modifier = Modifier.size(24.dp))
                Text(t("我的收藏", "Favorites"), Modifier.weight(1f).padding(start = 14.dp), color = T.text, style = T.sans(16, FontWeight.Medium))
                // Counts saved ids, which can include songs the catalog lacks.
                Caption("${store.saved.size}")
            }
        }
        item { PrimaryButton(t("新建歌单", "New playlist"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { creating = true } }
        // Rows are keyed by playlist id, so row state follows a list when the order changes.
        @Suppress("UNCHECKED_CAST")
        items(mine.size, key = ItemKeyLambda({ (it as Playlist).id }, mine) as (Int) -> Any,
            contentType = ItemTypeLambda(NullItemLambda, mine)) { ItemContent(mine)(this, it) }
        if (skip.isNotEmpty()) {
            item { SectionTitle(t("不再播放", "Don't play")) }
            // Keys carry a skip/ prefix so they cannot collide with the playlist keys. Compose
            // needs keys to be unique across the whole lazy column.
            @Suppress("UNCHECKED_CAST")
            items(skip.size, key = ItemKeyLambda({ "skip/$it" }, skip) as (Int) -> Any,
                contentType = ItemTypeLambda(NullItemLambda, skip)) { MyListsItem(skip, store)(this, it) }
        }
        item { SectionTitle(t("本周公开歌单", "This week's public playlists")) }
        // A local copy, because Kotlin cannot smart-cast the delegated state property week.
        val w = week
        when {
            w == null -> item { Loading() }
            w.isEmpty() -> item { Empty(t("这周还没有公开歌单", "No public playlists this week")) }
            else -> { weekListsContent(w); weekItems(w) }
        }
    }
}

@Composable
fun FavoritesScreen() {
    val cat = TovApp.catalog
    val ids = TovApp.store.saved
    // Recomputed only when the saved ids or the catalog map change. Ids the catalog lacks are
    // dropped, so the title counts only songs it can show.
    val songs = remember(ids, cat.byId) { ids.mapNotNull { cat.byId[it] } }
    Column(Modifier.fillMaxSize()) {
        TopBar(t("我的收藏", "Favorites") + " · ${songs.size}")
        LazyColumn(Modifier.fillMaxSize()) {
            // Play all takes the saved ids, not only the songs found in the catalog.
            item { PlayAllBar(ids) }
            if (songs.isEmpty()) item { Empty(t("还没有收藏的歌", "No saved songs yet")) }
            // Each row plays from the whole saved list, starting at its song.
            items(songs, key = { it.id }) { s -> SongRow(s) { RowPlay(ids, s.id) } }
        }
    }
}

@Composable
fun PlaylistScreen(id: String) {
    val store = TovApp.store
    val account = TovApp.account
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val confirmName = remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Reading from the Store on each composition means a deleted list falls through to the gone
    // message.
    val p = store.get(id)
    if (p == null) {
        Column(Modifier.fillMaxSize()) { TopBar(t("歌单", "Playlist")); Empty(t("这张歌单已不在", "This playlist is gone")) }
        return
    }
    val code = p.code
    Column(Modifier.fillMaxSize()) {
        TopBar(p.name) {
            // Share appears only for a published list that has a code.
            if (p.published != null && code != null) IconButton(onClick = { share(ctx, "${p.name}\n${playlistLink(code)}") }) {
                Icon(Icons.Outlined.IosShare, t("分享", "Share"), tint = T.text2)
            }
            IconButton(onClick = { deleting = true }) { Icon(Icons.Outlined.Delete, t("删除歌单", "Delete playlist"), tint = T.text2) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Text(t("${p.songs.size} 首", "${p.songs.size} songs") + if (p.published != null) t(" · 已公开", " · Public") else "",
                    Modifier.padding(horizontal = 16.dp), color = T.text2, style = T.sans(13))
                PlayAllBar(p.songs)
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // busy goes on before the launch, so a second tap finds the button disabled.
                    if (p.published != null) SecondaryButton(t("取消公开", "Unpublish"), enabled = !busy.value) {
                        setBusy(busy, true)
                        scope.launch { unpublishPlaylist(account, p, busy) }
                    } else PrimaryButton(t("公开歌单", "Publish"), enabled = !busy.value && p.songs.isNotEmpty()) {
                        // Proceeds only when needLogin() returns false. The confirm dialog opens
                        // once the name has loaded and busy is cleared.
                        if (!needLogin()) {
                            setBusy(busy, true)
                            scope.launch { loadConfirmName(account, confirmName); setBusy(busy, false); confirming = true }
                        }
                    }
                    if (busy.value) CircularProgressIndicator(color = T.primary, modifier = Modifier.size(22.dp))
                }
            }
            if (p.songs.isEmpty()) item { Empty(t("还没有歌：在歌曲页点「选入歌单」", "No songs yet: add them from a song's page")) }
            // Keys join the position and the song id, so they stay unique even if a song appears
            // twice.
            items(p.songs.size, key = PlaylistScreenItemKey({ i, s -> "$i/$s" }, p.songs),
                contentType = PlaylistScreenContentType(p.songs)) { PlaylistScreenSongItem(p.songs, TovApp.catalog, store, id)(this, it) }
        }
    }
    // Confirming sets busy again and hands the chosen name, with this list, to
    // playlistSaveAndPublish.
    if (confirming) NameDialog(t("以这个名字公开", "Publish under this name"), confirmName.value, onDismiss = { confirming = false },
        onConfirm = { n -> setBusy(busy, true); scope.launch { playlistSaveAndPublish(account, n, store, id, p, ctx, busy) } })
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        title = { Text(t("删除「${p.name}」？", "Delete \"${p.name}\"?"), style = T.sans(18, FontWeight.SemiBold)) },
        confirmButton = {
            TextButton(onClick = { deleting = false; scope.launch { unpublishAndDeletePlaylist(p, store, id, account) } }) {
                Text(t("删除", "Delete"), color = T.error)
            }
        },
        dismissButton = { TextButton(onClick = { deleting = false }) { Text(t("取消", "Cancel"), color = T.text2) } },
    )
}

@Composable
fun SharedScreen(code: String) {
    // Both states are keyed on code, so opening another shared list starts again from loading.
    var pl by remember(code) { mutableStateOf<PublicList?>(null) }
    var failed by remember(code) { mutableStateOf(false) }
    LaunchedEffect(code) {
        // No matching list and a failed request both end in failed, which shows the not-public
        // message.
        runCatching { publicLists(TovApp.account, JSONObject().put("p_code", code)).firstOrNull() }
            .onSuccess { pl = it; failed = it == null }.onFailure { failed = true }
    }
    val l = pl
    Column(Modifier.fillMaxSize()) {
        TopBar(l?.name ?: t("歌单", "Playlist"))
        when {
            l != null -> LazyColumn(Modifier.fillMaxSize()) {
                item { SharedScreenPlaylistItem(l)(this) }
                // Songs the catalog lacks are left out.
                sharedItems(l.songs.mapNotNull { TovApp.catalog.byId[it] })
            }
            failed -> Empty(t("这张歌单不存在或已取消公开", "This playlist is not public"))
            else -> Loading()
        }
    }
}

@Composable
fun ProfileScreen(code: String) {
    // name stays null until the effect finishes, which keeps the loading view up.
    val name = remember(code) { mutableStateOf<String?>(null) }
    val lists = remember(code) { mutableStateOf(emptyList<PublicList>()) }
    LaunchedEffect(code) {
        val account = TovApp.account
        // A failed list request leaves the profile with no lists rather than an error.
        lists.value = runCatching { publicLists(account, JSONObject().put("p_author", code)) }.getOrDefault(emptyList())
        val row = runCatching {
            (account.db("branetia_profiles?select=name&code=eq.${Account.esc(code)}", method = "GET") as? JSONArray).objects().firstOrNull()
        }.getOrNull()
        // The name comes from the profile row, else the first list's author, else a fixed default.
        // name is therefore never null afterwards, and loading ends even when both requests fail.
        name.value = row?.optString("name")?.ifEmpty { null } ?: lists.value.firstOrNull()?.author ?: "弟兄姊妹"
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(t("主页", "Profile"))
        if (name.value == null) Loading()
        else LazyColumn(Modifier.fillMaxSize()) {
            item { ProfileScreenHeader(name, lists)(this) }
            val all = lists.value
            if (all.isEmpty()) item { Empty(t("还没有公开歌单", "No public playlists yet")) }
            // Public lists are keyed by their code.
            items(all.size, key = ProfileScreenItemKey({ it.code }, all),
                contentType = ProfileScreenContentType(ProfileScreenNoContentType, all)) { ProfileScreenPublicItem(all)(this, it) }
        }
    }
}
