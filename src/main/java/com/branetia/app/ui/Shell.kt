/*
 * Builds the app frame's bottom bar and maps navigation state to screens. TabBar stacks the mini
 * player over one bar item per Tab entry. It reads Nav's current tab and page stack to choose the
 * highlight, and sends taps to Nav.goTab. TabDispatch draws the screen of a tab, and PageDispatch
 * draws the screen of a pushed Route.
 */
package com.branetia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The bottom bar: the mini player above the five tabs. */
@Composable
fun TabBar() {
    // The mini player sits above the bar, so it stays in view on every tab.
    Column {
        MiniPlayer()
        NavigationBar(containerColor = T.surface) {
            // The items follow the declaration order of Tab.entries.
            for (tab in Tab.entries) {
                val label = t(tab.zh, tab.en)
                NavigationBarItem(
                    // Tapping a tab, even the current one, drops the open pages.
                    selected = Nav.tab == tab && Nav.stack.isEmpty(),
                    onClick = { Nav.goTab(tab) },
                    icon = { Icon(tab.icon, null) },
                    label = { Text(label, style = T.sans(11)) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = T.primary, selectedTextColor = T.primary,
                        unselectedIconColor = T.text2, unselectedTextColor = T.text2, indicatorColor = T.primarySoft,
                    ),
                )
            }
        }
    }
}

@Composable
fun TabDispatch(tab: Tab) = when (tab) {
    Tab.Home -> HomeScreen()
    Tab.Browse -> BrowseScreen()
    Tab.Search -> SearchScreen("", asTab = true)
    Tab.Lists -> ListsScreen()
    Tab.Me -> MeScreen()
}

@Composable
fun PageDispatch(r: Route) = when (r) {
    Route.Login -> LoginScreen()
    is Route.Song -> SongScreen(r.id)
    is Route.Playlist -> PlaylistScreen(r.id)
    Route.Originals -> OriginalsScreen()
    is Route.Original -> OriginalScreen(r.code)
    Route.Favorites -> FavoritesScreen()
    Route.NowPlaying -> NowPlayingScreen()
    is Route.Lyrics -> LyricsEditScreen(r.songId)
    is Route.Shared -> SharedScreen(r.code)
    is Route.Profile -> ProfileScreen(r.code)
    Route.Submit -> SubmitScreen()
    is Route.OriginalEdit -> OriginalEditScreen(r.code)
    is Route.Search -> SearchScreen(r.q)
    is Route.Songs -> SongsScreen(r.title, r.ids, r.url)
    is Route.Objection -> ObjectionScreen(r.songId)
    is Route.Chart -> ChartScreen(r.type)
}
