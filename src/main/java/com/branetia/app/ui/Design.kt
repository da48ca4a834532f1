/*
 * Shared Compose building blocks for the app's screens: generated song and playlist covers,
 * headers, cards, chips, buttons, dialogs and list rows. A theology score goes through tone to
 * pick one of five CoverTone palettes, and coverBrush turns that palette into a diagonal gradient;
 * GenCover, SongCover and Mosaic all draw with it. SongRow and PublicRow push routes through Nav
 * when tapped, and TopBar pops one. PickPlaylist reads and changes TovApp.store and reuses
 * NameDialog to create a playlist. SongGridHeader starts playback through TovApp.player.
 */
package com.branetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branetia.app.TovApp
import java.util.Locale
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.branetia.app.data.Song

/**
 * Drops one trailing bracketed suffix, ASCII or full-width, along with the spaces before it.
 * "Amazing Grace (Live)" gives "Amazing Grace". For "A (b) (c)" the lazy group cannot stop at "A"
 * because " (c)" would remain before the end, so the result is "A (b)". A title with no second
 * opening bracket, such as "(Live)", does not match and is returned trimmed.
 */
private fun mainTitle(t: String): String {
    val m = Regex("""^(.+?)\s*[（(][^）)]+[）)]\s*$""").find(t)
    return m?.groupValues?.get(1)?.trim() ?: t.trim()
}

/** 生成式歌曲封面：按神学分取渐变色调，衬线主标题，左上角显示评分。 */
@Composable
fun GenCover(title: String, artist: String, theology: Double?, size: Dp) {
    // The tone decides the colours of every text element below; the gradient behind them is taken
    // from the same score through coverBrush.
    val tone = tone(theology)
    val main = mainTitle(title)
    Box(
        modifier = Modifier
            .size(size)
            .background(coverBrush(theology)),
        contentAlignment = Alignment.TopStart
    ) {
        // Small covers show only the first character of the main title, centred, at 42% of the
        // size. At 48dp that is 20sp.
        if (size < 72.dp) {
            Text(
                main.take(1),
                style = T.serif((size.value * 0.42f).toInt()).copy(color = tone.ink.copy(alpha = 0.85f)),
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            // 左上：评分
            Row(
                modifier = Modifier.align(Alignment.TopStart).padding(start = (size.value * 0.09f).dp, top = (size.value * 0.08f).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A short 14×1dp accent rule placed before the score.
                Box(Modifier.size(14.dp, 1.dp).background(tone.acc.copy(alpha = 0.7f)))
                // Locale.US keeps the decimal point a dot on every device locale, so 4.8 prints
                // "4.8" and 5.0 prints "5.0". Font size is 5.5% of the cover, clamped to 10–13sp.
                Text(
                    if (theology != null) "%.1f".format(Locale.US, theology) else t("未评", "Unrated"),
                    modifier = Modifier.padding(start = 6.dp),
                    style = TextStyle(color = tone.acc, fontSize = (size.value * 0.055f).coerceIn(10f, 13f).sp, letterSpacing = 0.8.sp)
                )
            }
            // 左下：衬线主标题（最多 3 行）
            Column(
                modifier = Modifier.align(Alignment.BottomStart).padding(
                    start = (size.value * 0.09f).dp, end = (size.value * 0.09f).dp, bottom = (size.value * 0.1f).dp
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Title size is 13% of the cover, clamped to 15–30. A 160dp cover gives 20.8: the
                // font uses 20 after toInt, while the line height uses the unrounded value,
                // 24.96sp.
                val fs = (size.value * 0.13f).coerceIn(15f, 30f)
                Text(
                    main,
                    style = T.serif(fs.toInt()).copy(color = tone.ink, lineHeight = (fs * 1.2f).sp),
                    maxLines = 3, overflow = TextOverflow.Ellipsis
                )
                // The artist line appears only on covers of 120dp or more, and only when the
                // artist is not empty.
                if (size >= 120.dp && artist.isNotEmpty()) {
                    Text(
                        artist,
                        modifier = Modifier.padding(top = 6.dp),
                        style = TextStyle(color = tone.ink.copy(alpha = 0.62f), fontSize = (size.value * 0.06f).coerceIn(11f, 13f).sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/** 带圆角的歌曲封面。 */
@Composable
fun SongCover(title: String, artist: String, theology: Double?, size: Dp, corner: Dp = (size.value * 0.12f).coerceIn(6f, 20f).dp) {
    // The clip sits on this outer box, so GenCover draws a square that is cut to the rounded
    // shape. The default corner is 12% of size, clamped to 6–20dp, so 48dp gives 5.76, raised to
    // 6dp.
    Box(modifier = Modifier.size(size).clip(RoundedCornerShape(corner))) {
        GenCover(title, artist, theology, size)
    }
}

/**
 * 歌单封面：用歌单前 4 首歌各自的神学分色调拼成 2×2 马赛克。
 * songs = 该歌单的 songId 列表；不足 4 格用未评分色调补齐。
 */
@Composable
fun Mosaic(name: String, songs: List<String>, size: Dp) {
    val catalog = TovApp.catalog
    // The first four song ids are looked up in the catalog. An id missing from byId gives null,
    // which is drawn in the same unrated tone as the padding cells.
    val cells = songs.take(4).map { catalog.byId[it]?.theology }.toMutableList()
    // Pads the list to exactly four cells so that an empty or short list still fills the 2×2 grid.
    while (cells.size < 4) cells.add(null)
    val shape = RoundedCornerShape((size.value * 0.12f).coerceIn(6f, 20f).dp)
    Column(
        modifier = Modifier.size(size).clip(shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for (r in 0 until 2) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                for (c in 0 until 2) {
                    // Cell index r*2+c puts entries 0 and 1 on the top row and 2 and 3 on the
                    // bottom row. The weights split both axes in half.
                    Box(Modifier.weight(1f).fillMaxHeight().background(coverBrush(cells.getOrNull(r * 2 + c))))
                }
            }
        }
    }
}

/** 评分徽章；highlighted 时用半透明白底。 */
@Composable
fun TheologyPill(theology: Double, highlighted: Boolean = false) {
    // Whole scores drop the ".0", so 5.0 shows "5". Other values use Double.toString, so 4.5 shows
    // "4.5".
    val text = if (theology % 1.0 == 0.0) theology.toInt().toString() else theology.toString()
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (highlighted) Color.White.copy(alpha = 0.92f) else T.primarySoft)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Star, null, tint = Color(0xFF6C4BD4), modifier = Modifier.size(12.dp))
        Text(text, modifier = Modifier.padding(start = 2.dp), color = Color(0xFF5436B5), style = T.sans(12, FontWeight.SemiBold))
    }
}

/** 分区标题：衬线标题 + 副标题 + 右侧「全部」。 */
@Composable
fun Section(title: String, subtitle: String? = null, onSeeAll: (() -> Unit)? = null) {
    // Bottom alignment keeps "See all" level with the lowest line of the title column, which is
    // the subtitle when there is one.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 28.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = T.serif(21), color = T.text)
            if (subtitle != null) Text(subtitle, style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 2.dp))
        }
        // The link is shown only when a callback is given.
        if (onSeeAll != null) {
            Text(
                t("全部", "See all"), color = T.primary, style = T.sans(14, FontWeight.Medium),
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable { onSeeAll() }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

/**
 * Five palettes: A to D run from the highest score band down, and U is for unrated songs. The
 * thresholds are in tone.
 */
private val TONE_A = CoverTone(Color(0xFFF1ECFC), Color(0xFFDCD1F6), Color(0xFF35246E), Color(0xFF6C4BD4))
private val TONE_B = CoverTone(Color(0xFFEBF1FA), Color(0xFFD3E0F2), Color(0xFF1C365E), Color(0xFF376DAA))
private val TONE_C = CoverTone(Color(0xFFEAF3F0), Color(0xFFD2E4DE), Color(0xFF21483F), Color(0xFF4A8577))
private val TONE_D = CoverTone(Color(0xFFF7F1E7), Color(0xFFEADCC5), Color(0xFF5E4320), Color(0xFFA87C3C))
private val TONE_U = CoverTone(Color(0xFFF3F4F7), Color(0xFFE3E6EC), Color(0xFF333B4A), Color(0xFF8C95A5))

/** 按神学分选封面色调；无评分时用 TONE_U。 */
fun tone(theology: Double?): CoverTone = when {
    // Each lower bound is inclusive. 4.75 gives A, 4.5 gives B, 4.0 gives C and 3.49 gives D. NaN
    // fails every comparison and also lands in D.
    theology == null -> TONE_U
    theology >= 4.75 -> TONE_A
    theology >= 4.25 -> TONE_B
    theology >= 3.5 -> TONE_C
    else -> TONE_D
}

fun coverBrush(theology: Double?): Brush {
    val t = tone(theology)
    // Infinite end coordinates are resolved by Compose to the bottom-right of the drawn area, so
    // the gradient runs corner to corner at any size.
    return Brush.linearGradient(listOf(t.c1, t.c2), start = Offset(0f, 0f), end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))
}

/** 品牌渐变。 */
val BrandBrush: Brush = Brush.linearGradient(
    colors = listOf(
        Color(0xFF0F3B8D), Color(0xFF2455E6), Color(0xFF6C4BD4), Color(0xFFA66BEE)
    ),
    start = Offset(0f, 0f),
    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
)

/** Tab 页顶的大标题，可带一行副标题。 */
@Composable
fun Header(title: String, subtitle: String? = null) {
    // Uses larger serif text and padding than Section, for the top of a tab.
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 24.dp, end = 16.dp, bottom = 8.dp)) {
        Text(title, style = T.serif(28), color = T.text)
        if (subtitle != null) Text(subtitle, style = T.sans(14), color = T.text2, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 推入页的顶栏：返回、标题、右侧操作。 */
@Composable
fun TopBar(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow pops the Nav stack. Its label is the icon's content description.
        IconButton(onClick = { Nav.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("返回", "Back"), tint = T.text) }
        // The weight lets the title take all remaining width, which pushes the actions to the end;
        // long titles are ellipsized.
        Text(title, Modifier.weight(1f), style = T.sans(18, FontWeight.SemiBold), color = T.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Actions run in RowScope, so callers can use row modifiers such as weight.
        actions()
    }
}

@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here. The outer padding is a margin outside the rounded surface, the
    // border follows the same clipped shape, and the last padding insets the content by 16dp.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).clip(shape)
            .background(T.surface).border(1.dp, T.border, shape).padding(16.dp),
        content = content,
    )
}

/** 圆角标签；给了 onClick 才可点。 */
@Composable
fun Chip(label: String, bg: Color = T.primarySoft, fg: Color = T.primary, onClick: (() -> Unit)? = null) {
    // The clickable comes after clip and background, so the ripple stays inside the pill. It comes
    // before the inner padding, so the whole pill is the tap target. The outer end and bottom
    // padding spaces chips laid side by side.
    Text(
        label, color = fg, style = T.sans(13, FontWeight.Medium),
        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp).clip(RoundedCornerShape(50)).background(bg)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 小徽标，如「官方」。 */
@Composable
fun Tag(text: String, color: Color) {
    // The background is the text colour at 12% alpha, so each tag colour gets its matching tint.
    Text(
        text, color = color, style = T.sans(11, FontWeight.SemiBold),
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Arguments are positional in Button's order: onClick, modifier, enabled.
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = T.primary, contentColor = Color.White)) {
        Text(text, style = T.sans(15, FontWeight.SemiBold))
    }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Only the content colour is overridden, so the outline keeps the default button colours.
    OutlinedButton(onClick, modifier, enabled, colors = ButtonDefaults.outlinedButtonColors(contentColor = T.primary)) {
        Text(text, style = T.sans(15, FontWeight.Medium))
    }
}

@Composable
fun Empty(text: String) {
    Text(text, color = T.text3, style = T.sans(14), modifier = Modifier.fillMaxWidth().padding(32.dp))
}

@Composable
fun Loading() {
    // Centres a 28dp spinner in a full-width box padded by 32dp.
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = T.primary, modifier = Modifier.size(28.dp))
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = T.text, style = T.sans(17, FontWeight.Bold), modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp))
}

@Composable
fun Caption(text: String) {
    Text(text, color = T.text3, style = T.sans(12))
}

/**
 * 输入一个名字的对话框。保存后也会调用 onDismiss。
 * 调用方有的写 onSave、有的写 onConfirm：两者同义，只传一个即可。
 */
@Composable
fun NameDialog(
    title: String,
    current: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit = {},
    onConfirm: (String) -> Unit = onSave,
) {
    // The remember has no key, so the field takes current only on first composition. A later
    // change to current does not reset text the user is editing.
    var name by remember { mutableStateOf(current) }
    // Both callbacks are wired so callers can pass either; if both are passed, only onConfirm
    // runs. Save passes the trimmed name and is disabled while the field is blank, so "  " cannot
    // be saved. Save calls onConfirm first and then onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = T.sans(18, FontWeight.SemiBold)) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, modifier = Modifier.fillMaxWidth()) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()); onDismiss() }, enabled = name.isNotBlank()) {
                Text(t("保存", "Save"), color = T.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("取消", "Cancel"), color = T.text2) } },
    )
}

/** 一行歌曲：封面、歌名、音乐人、神学分；点一下打开歌曲页。trailing 放在行尾（如播放钮）。 */
@Composable
fun SongRow(song: Song, trailing: (@Composable () -> Unit)? = null) {
    // The whole row is the tap target and opens Route.Song for this song's id.
    Row(
        Modifier.fillMaxWidth().clickable { Nav.push(Route.Song(song.id)) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SongCover(song.title, song.artist, song.theology, 48.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(song.title, color = T.text, style = T.sans(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (song.artist.isNotEmpty()) Text(song.artist, color = T.text2, style = T.sans(13), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The score badge is left out for unrated songs.
        song.theology?.let { TheologyPill(it) }
        // The trailing slot comes last, after the badge.
        trailing?.invoke()
    }
}

/** 一行公开歌单：马赛克封面、名字、作者与歌数；点一下打开分享页。 */
@Composable
fun PublicRow(list: PublicList) {
    // Tapping the row opens Route.Shared with the list's code.
    Row(
        Modifier.fillMaxWidth().clickable { Nav.push(Route.Shared(list.code)) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mosaic colours come from catalog lookups. The caption count below is list.songs.size,
        // which includes ids the catalog does not know.
        Mosaic(list.name, list.songs, 48.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(list.name, color = T.text, style = T.sans(15, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Caption(t("${list.author} · ${list.songs.size} 首", "${list.author} · ${list.songs.size} songs"))
        }
    }
}

/** 把一首歌选入（或移出）我的某张歌单，或新建一张放进去。 */
@Composable
fun PickPlaylist(songId: String, onDismiss: () -> Unit) {
    val store = TovApp.store
    var creating by remember { mutableStateOf(false) }
    // While creating, only the name dialog is composed. Saving runs store.create with this song
    // and the outer onDismiss, and then NameDialog's own onDismiss sets creating back to false.
    // Cancelling only returns to the chooser.
    if (creating) {
        NameDialog(t("新建歌单", "New playlist"), "", onDismiss = { creating = false }, onSave = { n ->
            store.create(n, listOf(songId))
            onDismiss()
        })
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("选入歌单", "Add to playlist"), style = T.sans(18, FontWeight.SemiBold)) },
        text = {
            Column {
                // Each row calls store.toggleIn immediately on tap. The checkbox shows whether
                // songId is in p.songs as read when the row is composed.
                store.playlists.forEach { p ->
                    val inList = songId in p.songs
                    Row(
                        Modifier.fillMaxWidth().clickable { store.toggleIn(p.id, songId) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (inList) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank, null, tint = if (inList) T.primary else T.text3)
                        Text(p.name, Modifier.weight(1f).padding(start = 12.dp), color = T.text, style = T.sans(15), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Caption("${p.songs.size}")
                    }
                }
                // Opens the name dialog path above instead of changing any list.
                Row(
                    Modifier.fillMaxWidth().clickable { creating = true }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Add, null, tint = T.primary)
                    Text(t("新建歌单", "New playlist"), Modifier.padding(start = 12.dp), color = T.primary, style = T.sans(15))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(t("完成", "Done"), color = T.primary) } },
    )
}

/** 歌曲列表顶：播放全部 / 随机播放；onPlay 收到是否随机。 */
@Composable
fun SongGridHeader(songs: List<Song>, onPlay: (shuffled: Boolean) -> Unit) {
    val p = TovApp.player
    // Keyed on songs, so the id list is rebuilt only when a different list is passed.
    val ids = remember(songs) { songs.map { it.id } }
    // No playable song, no buttons.
    if (ids.none { p.playable(it) }) return
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The player gets the full id list, not only the playable ids, and starts before onPlay is
        // told whether shuffle was chosen.
        PrimaryButton(t("播放全部", "Play all")) { p.playAll(ids); onPlay(false) }
        SecondaryButton(t("随机播放", "Shuffle")) { p.playAll(ids, shuffled = true); onPlay(true) }
    }
}
