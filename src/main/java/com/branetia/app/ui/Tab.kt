/*
 * Defines the five tabs, each pairing a Chinese label and an English label with an outlined
 * Material icon.
 */
package com.branetia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each ordinal and the entries order, so Home is 0 and Me is 4; reordering
 * the constants changes both.
 */
enum class Tab(val zh: String, val en: String, val icon: ImageVector) {
    Home("首页", "Home", Icons.Outlined.Home),
    Browse("分类", "Browse", Icons.Outlined.GridView),
    Search("搜索", "Search", Icons.Outlined.Search),
    Lists("歌单", "Playlists", Icons.Outlined.QueueMusic),
    Me("我的", "Me", Icons.Outlined.Person),
}
