/*
 * Builds the app's top-level screen from the shared TovApp singletons. The last page on the Nav
 * stack takes precedence, and the selected tab is shown only when the stack is empty.
 */
package com.branetia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.branetia.app.TovApp

/**
 * Root surface: loads the catalog, connects the player, shows account and
 * player toasts as snackbars and handles back navigation (pop the page
 * stack first, then return to the Home tab).
 */
@Composable
fun Root() {
    val catalog = TovApp.catalog
    val account = TovApp.account
    val player = TovApp.player

    // Keyed on Unit, so this runs once when Root enters composition and is not restarted on
    // recomposition; the three calls run in that order.
    LaunchedEffect(Unit) {
        catalog.load()
        TovApp.player.connect()
        catalog.refresh()
    }
    val snack = remember { SnackbarHostState() }
    // Keyed on the toast, this effect restarts whenever the toast changes. Setting it back to null
    // after the snackbar lets the same text show again later.
    LaunchedEffect(account.toast) { account.toast?.let { snack.showSnackbar(it); account.toast = null } }
    LaunchedEffect(player.toast) { player.toast?.let { snack.showSnackbar(it); player.toast = null } }

    // Disabled on Home with an empty stack, so the system back action proceeds normally there.
    BackHandler(enabled = Nav.stack.isNotEmpty() || Nav.tab != Tab.Home) {
        if (Nav.stack.isNotEmpty()) Nav.pop() else Nav.tab = Tab.Home
    }

    Scaffold(
        bottomBar = { TabBar() },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = T.bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The top of the stack is shown; with an empty stack, lastOrNull gives null and the
            // tab is shown.
            val current = Nav.stack.lastOrNull()
            if (current != null) PageDispatch(current)
            else TabDispatch(Nav.tab)
        }
    }
}
