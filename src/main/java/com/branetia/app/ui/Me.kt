/*
 * Builds the Me and sign-in screens in Compose and connects them to suspend sign-in steps that
 * take MutableState parameters. MeScreen shows the session's email and a profile loaded from the
 * account. It lists menu rows that push routes or open web pages, and opens a name dialog whose
 * save runs saveName. LoginScreen offers Google sign-in or a two-stage email flow: send a code,
 * then verify six digits, with a busy flag gating the buttons. The wrappers at the bottom turn
 * plain callbacks into Handed states, so each step's writes land in the screen's remembered state.
 */
package com.branetia.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branetia.app.TovApp
import com.branetia.app.data.Account
import kotlinx.coroutines.launch

@Composable
fun MeScreen() {
    val account = TovApp.account
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the profile as a pair. The first part is passed to Route.Profile, and the second is
    // shown as the public name. It stays null while signed out, before loading, or after a failed
    // load.
    var profile by remember { mutableStateOf<Pair<String, String>?>(null) }
    var editing by remember { mutableStateOf(false) }

    // Keyed on the session's user id, so the profile reloads whenever a different user signs in
    // and is cleared on sign-out. runCatching turns any failure of myProfile into null, which
    // hides the profile row instead of crashing the screen.
    LaunchedEffect(account.session?.userId) {
        if (!account.signedIn) {
            profile = null
            return@LaunchedEffect
        }
        profile = runCatching { account.myProfile() }.getOrNull()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
            // The header gets weight 1f so it takes the leftover width and keeps the language
            // switch at its natural size on the right.
            Box(Modifier.weight(1f)) { Header(t("我的", "Me")) }
            Box(Modifier.padding(end = 16.dp, top = 12.dp)) { LangSwitch() }
        }

        // Reading the session into a local lets the null check below smart-cast it to non-null
        // inside the signed-in branch.
        val s = account.session
        Card {
            if (s != null) {
                Text(
                    s.email.orEmpty(),
                    color = T.text,
                    style = T.sans(15, FontWeight.Medium),
                )
                profile?.let { p ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                        Text(
                            t("公开署名：", "Public name: ") + p.second.ifEmpty { t("弟兄姊妹", "Friend") },
                            color = T.text2,
                            style = T.sans(14),
                            modifier = Modifier.weight(1f),
                        )
                        TextButton(onClick = { editing = true }) {
                            Text(t("修改", "Change"), color = T.primary, style = T.sans(14, FontWeight.Medium))
                        }
                    }
                    // The public-page link is offered only when the first part of the pair is
                    // non-empty, because that value becomes the Profile route argument.
                    if (p.first.isNotEmpty()) {
                        TextButton(onClick = { Nav.push(Route.Profile(p.first)) }, contentPadding = PaddingValues(0.dp)) {
                            Text(t("查看我的公开页 →", "View my public page →"), color = T.primary, style = T.sans(14, FontWeight.Medium))
                        }
                    }
                }
                TextButton(onClick = { account.signOut() }, contentPadding = PaddingValues(0.dp)) {
                    Text(t("退出登录", "Sign out"), color = T.text3, style = T.sans(14))
                }
            } else {
                Text(
                    t(
                        "登录后，收藏、点赞、歌单会存进账号，网页和手机都能看；还能公开歌单、发布歌词、提异议。",
                        "Sign in to keep saves and playlists in your account across web and phone, and to publish playlists, post lyrics or raise objections.",
                    ),
                    color = T.text,
                    style = T.sans(14),
                )
                PrimaryButton(t("登录", "Sign in"), Modifier.padding(top = 10.dp)) { Nav.push(Route.Login) }
            }
        }

        MenuRow(t("原创诗歌 · 上传我的歌", "Original songs · upload mine")) { Nav.push(Route.Originals) }
        MenuRow(t("提交诗歌", "Submit a song")) { Nav.push(Route.Submit) }
        MenuRow(t("歌曲热度榜", "Song popularity chart")) { Nav.push(Route.Chart("songs")) }
        MenuRow(t("贡献榜", "Contributor ranking")) { Nav.push(Route.Chart("users")) }
        MenuRow(t("评分标准", "How we rate")) { openUrl(context, "https://songshelf.example/standard") }
        MenuRow(t("关于 SongShelf", "About SongShelf")) { openUrl(context, "https://songshelf.example/about") }
        MenuRow(t("用户条款", "Terms")) { openUrl(context, "https://songshelf.example/terms") }

        // remember has no key, so the version is read once per composition. A failed lookup or a
        // null versionName both end up as "", leaving just the app name.
        val version = remember {
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull().orEmpty()
        }
        Text(
            "SongShelf $version",
            color = T.text3,
            style = T.sans(12),
            modifier = Modifier.padding(16.dp),
        )
    }

    if (editing) {
        // onSave launches the save in the screen's coroutine scope. saveName hands
        // updateDisplayName a state seeded with the current profile, and every write from it
        // replaces profile here.
        NameDialog(
            title = t("公开署名", "Public name"),
            current = profile?.second.orEmpty(),
            onDismiss = { editing = false },
            onSave = { n -> scope.launch { saveName(account, n, profile) { profile = it } } },
        )
    }
}

@Composable
private fun MenuRow(title: String, onClick: () -> Unit) {
    Text(
        title,
        color = T.text,
        style = T.sans(16),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    )
    HorizontalDivider(color = T.divider, modifier = Modifier.padding(start = 16.dp))
}

@Composable
fun LoginScreen() {
    val account = TovApp.account
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Once the account reports signed in by any route (Google or email code), the screen pops
    // itself off the stack.
    LaunchedEffect(account.signedIn) { if (account.signedIn) Nav.pop() }

    Column(Modifier.fillMaxSize()) {
        TopBar(title = t("登录", "Sign in"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            PrimaryButton(
                t("用 Google 登录", "Continue with Google"),
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // busy is set before launching so the button disables at once. Later busy changes
                // come from the sign-in step through the callback.
                busy = true
                scope.launch { googleSignIn(account, context) { busy = it } }
            }

            Text(
                t("或者用邮箱验证码", "Or use an email code"),
                color = T.text2,
                style = T.sans(13),
                modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trim() },
                label = { Text("Email") },
                singleLine = true,
                enabled = !codeSent,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )

            if (!codeSent) {
                SecondaryButton(
                    t("发送验证码", "Send code"),
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // A tap is ignored unless the text contains '@' and no request is running.
                    // This is only a loose shape check; for example, "a@" passes.
                    if (!email.contains('@') || busy) return@SecondaryButton
                    busy = true
                    scope.launch { requestEmailCode(account, email, { codeSent = it }, { busy = it }) }
                }
            } else {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    label = { Text(t("邮箱里的 6 位验证码", "6-digit code from your email")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PrimaryButton(
                        t("登录", "Sign in"),
                        enabled = !busy && code.length == 6,
                    ) {
                        busy = true
                        scope.launch { verifyCode(account, email, code) { busy = it } }
                    }
                    // Going back to the email stage clears the typed code, so an old code isn't
                    // resent for a new address.
                    TextButton(onClick = {
                        codeSent = false
                        code = ""
                    }) {
                        Text(t("换个邮箱", "Change email"), color = T.text2, style = T.sans(14))
                    }
                }
            }

            // Any error the account exposes is shown under the form, whichever step produced it.
            account.error?.let { err ->
                Text(err, color = T.error, style = T.sans(14), modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

// The login screen's and Me's state, as the sign-in steps (SendLoginCode.kt, VerifyLoginCode.kt,
// SignInWithGoogle.kt, UpdateDisplayName.kt) read and write it.
internal fun setLoginBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setLoginSent(sent: MutableState<Boolean>, value: Boolean) { sent.value = value }
internal fun getLoginEmail(email: MutableState<String>) = email.value
internal fun getLoginCode(code: MutableState<String>) = code.value
/**
 * The profile pair reaches the Me screen's state only through these helpers and Handed.
 */
internal fun getMeProfile(profile: MutableState<Pair<String, String>?>) = profile.value
internal fun setMeProfile(profile: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { profile.value = value }

/** A state that starts at [value] and hands every write to [onSet]. */
private class Handed<T>(value: T, private val onSet: (T) -> Unit) : MutableState<T> {
    /**
     * The constructor value goes straight into the backing field without calling onSet. Only later
     * writes, including those made through component2, reach the callback.
     */
    override var value: T = value
        set(v) { field = v; onSet(v) }
    override fun component1() = value
    /**
     * Returns a setter that goes through value, so destructured writes also get forwarded.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Seeding with true matches the busy flag the caller has just set. Writes the Google step makes
 * are passed on to the screen's busy state.
 */
internal suspend fun googleSignIn(account: Account, context: Context, busy: (Boolean) -> Unit) =
    signInWithGoogle(account, context, Handed(true, busy))

/**
 * The email is wrapped in a fresh state, so any write sendLoginCode makes to it stays local and
 * never reaches the text field. Only the sent and busy flags flow back.
 */
internal suspend fun requestEmailCode(account: Account, email: String, sent: (Boolean) -> Unit, busy: (Boolean) -> Unit) =
    sendLoginCode(account, mutableStateOf(email), Handed(false, sent), Handed(true, busy))

/**
 * The email and code go in as snapshot copies, and only busy changes flow back. Success shows up
 * through account.signedIn, which LoginScreen watches.
 */
internal suspend fun verifyCode(account: Account, email: String, code: String, busy: (Boolean) -> Unit) =
    verifyLoginCode(account, mutableStateOf(email), mutableStateOf(code), Handed(true, busy))

internal suspend fun saveName(account: Account, name: String, current: Pair<String, String>?, set: (Pair<String, String>?) -> Unit) =
    updateDisplayName(account, name, Handed(current, set))
