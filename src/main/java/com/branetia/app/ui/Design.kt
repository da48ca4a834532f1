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

private fun mainTitle(t: String): String {
    // Strips one trailing bracketed suffix, full-width or ASCII, e.g. "Amazing Grace (Live)" gives
    // "Amazing Grace". The lazy group keeps only the last bracket pair out, and a title that is
    // only a bracket falls back to the whole trimmed string.
    val m = Regex("""^(.+?)\s*[（(][^）)]+[）)]\s*$""").find(t)
    return m?.groupValues?.get(1)?.trim() ?: t.trim()
}

/** 生成式歌曲封面：按神学分取渐变色调，衬线主标题，左上角显示评分。 */
@Composable
fun GenCover(title: String, artist: String, theology: Double?, size: Dp) {
    val tone = tone(theology)
    val main = mainTitle(title)
    Box(
        modifier = Modifier
            .size(size)
            .background(coverBrush(theology)),
        contentAlignment = Alignment.TopStart
    ) {
        // Below 72dp there is no room for a score or title, so only the first character of the
        // main title is drawn, centred. An empty title draws nothing.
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
                Box(Modifier.size(14.dp, 1.dp).background(tone.acc.copy(alpha = 0.7f)))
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
                // Title size scales with the cover, 13% of its width clamped to 15–30sp, e.g. a
                // 160dp cover gives 20.8sp with a 25sp line height.
                val fs = (size.value * 0.13f).coerceIn(15f, 30f)
                Text(
                    main,
                    style = T.serif(fs.toInt()).copy(color = tone.ink, lineHeight = (fs * 1.2f).sp),
                    maxLines = 3, overflow = TextOverflow.Ellipsis
                )
                // The artist line appears only from 120dp up, and never for an empty artist.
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
    // Clipping is done here, not in GenCover, so the same cover can be drawn square or rounded.
    // The corner defaults to 12% of size, clamped to 6–20dp.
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
    // Ids missing from the catalog count as unrated, the same as padding cells. Only the first
    // four songs are used.
    val cells = songs.take(4).map { catalog.byId[it]?.theology }.toMutableList()
    // Pads to exactly four cells so the 2×2 grid always fills, even for an empty list.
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
                    // Cells fill row by row: index 0 and 1 on top, 2 and 3 below.
                    Box(Modifier.weight(1f).fillMaxHeight().background(coverBrush(cells.getOrNull(r * 2 + c))))
                }
            }
        }
    }
}

/** 评分徽章；highlighted 时用半透明白底。 */
@Composable
fun TheologyPill(theology: Double, highlighted: Boolean = false) {
    // Whole scores drop the ".0", e.g. 5.0 shows "5" and 4.5 shows "4.5". Non-whole values use
    // Double.toString, so they are not rounded.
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
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 28.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = T.serif(21), color = T.text)
            if (subtitle != null) Text(subtitle, style = T.sans(13), color = T.text2, modifier = Modifier.padding(top = 2.dp))
        }
        // The "See all" link is shown only when a handler is given.
        if (onSeeAll != null) {
            Text(
                t("全部", "See all"), color = T.primary, style = T.sans(14, FontWeight.Medium),
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable { onSeeAll() }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

private val TONE_A = CoverTone(Color(0xFFF1ECFC), Color(0xFFDCD1F6), Color(0xFF35246E), Color(0xFF6C4BD4))
private val TONE_B = CoverTone(Color(0xFFEBF1FA), Color(0xFFD3E0F2), Color(0xFF1C365E), Color(0xFF376DAA))
private val TONE_C = CoverTone(Color(0xFFEAF3F0), Color(0xFFD2E4DE), Color(0xFF21483F), Color(0xFF4A8577))
private val TONE_D = CoverTone(Color(0xFFF7F1E7), Color(0xFFEADCC5), Color(0xFF5E4320), Color(0xFFA87C3C))
private val TONE_U = CoverTone(Color(0xFFF3F4F7), Color(0xFFE3E6EC), Color(0xFF333B4A), Color(0xFF8C95A5))

/** 按神学分选封面色调；无评分时用 TONE_U。 */
fun tone(theology: Double?): CoverTone = when {
    theology == null -> TONE_U
    theology >= 4.75 -> TONE_A
    theology >= 4.25 -> TONE_B
    theology >= 3.5 -> TONE_C
    else -> TONE_D
}

fun coverBrush(theology: Double?): Brush {
    val t = tone(theology)
    // Float.POSITIVE_INFINITY as the end offset makes the gradient run corner to corner across
    // whatever size the drawn area has, so one brush fits covers of any size.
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
