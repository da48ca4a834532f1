package com.branetia.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branetia.app.data.Account
import com.branetia.app.data.Evaluation
import com.branetia.app.data.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun submitScreenText132(state: MutableState<String>): String = state.value
internal fun submitScreenText135(state: MutableState<String>): String = state.value
internal fun submitScreenText138(state: MutableState<String>): String = state.value
internal fun submitScreenText141(state: MutableState<String>): String = state.value
internal fun submitScreenText144(state: MutableState<String>): String = state.value
internal fun submitScreenText147(state: MutableState<String>): String = state.value
private fun submitScreenFlag150(state: MutableState<Boolean>): Boolean = state.value
internal fun setSubmitScreenFlag151(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun submitScreenFlag153(state: MutableState<Boolean>): Boolean = state.value
internal fun setSubmitScreenFlag154(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Marks the submit as running, then runs submitScreenSubmit on the given scope with the six text
 * states, the Boolean state7 and the running flag.
 */
private fun submitScreenLaunch(scope: CoroutineScope, state: MutableState<Boolean>, account: Account, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>, state5: MutableState<String>, state6: MutableState<String>, state7: MutableState<Boolean>) {
                    // The flag is set synchronously, before the coroutine is scheduled, so the
                    // next recomposition already sees the submit as in progress; setting it inside
                    // the launch block would leave a gap in which a second tap starts a second
                    // submit.
                    state.value = true
                    scope.launch {
                        // The running flag is passed last so the submit can change it when it
                        // finishes; nothing in this function resets it.
                        submitScreenSubmit(account, state1, state2, state3, state4, state5, state6, state7, state)
                    }
                }
/**
 * Single-line outlined text field whose reported edits are cut to 300 characters; v itself is
 * shown as given, so a longer string from the caller still appears in full.
 */
@Composable
fun Field(v: String, on: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    val modifier: Modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
    val options: KeyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    // Input is capped at 300 characters before it reaches the caller.
    val onValueChange: (String) -> Unit = remember(on) { { it: String -> on(it.take(300)) } }
    // The wrapper is remembered with on as its key, so a new callback from the caller gets a new
    // wrapper; without the key the field would keep calling the first on. A 500-character paste
    // reaches on as its first 300 characters.
    OutlinedTextField(
        value = v,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = false,
        label = { Text(label) },
        isError = false,
        keyboardOptions = options,
        singleLine = true
    )
}
private fun userLyricsSetLyrics10(state: MutableState<List<Voted>>, value: List<Voted>) {
    state.value = value
}
/**
 * intValue stores the Int without boxing it.
 */
private fun userLyricsSetIndex13(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun lyricsEditSet52(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}
private fun lyricsEditSetText55(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetText58(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetText61(state: MutableState<String>, value: String) {
    state.value = value
}
private fun lyricsEditSetText64(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionsSetVotes95(state: MutableState<List<Voted>>, value: List<Voted>) {
    state.value = value
}
private fun objectionsSetIndex98(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun objectionScreenSetText109(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionScreenSetText112(state: MutableState<String>, value: String) {
    state.value = value
}
private fun objectionScreenSetText115(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText133(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText136(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText139(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText142(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText145(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setSubmitScreenText148(state: MutableState<String>, value: String) {
    state.value = value
}
/**
 * Same arguments, in the same order, as submitScreenLaunch.
 */
internal fun submitScreenAction(scope: CoroutineScope, state: MutableState<Boolean>, account: Account, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<String>, state4: MutableState<String>, state5: MutableState<String>, state6: MutableState<String>, state7: MutableState<Boolean>)
    = submitScreenLaunch(scope, state, account, state1, state2, state3, state4, state5, state6, state7)
internal fun voteBarAction(voted: Voted, i: Int, account: Account, s: String, s1: String, s2: String, scope: CoroutineScope, function: () -> Unit)
    = voteBarLambda(voted, i, account, s, s1, s2, scope, function)
/**
 * These wrappers forward their arguments unchanged; fieldRecompose has no default, so keyboardType
 * must always be given.
 */
@Composable
private fun choicesRecompose(options: List<String>, selected: String, label: (String) -> String, onPick: (String) -> Unit) = Choices(options, selected, label, onPick)
@Composable
private fun fieldRecompose(v: String, on: (String) -> Unit, label: String, keyboardType: KeyboardType) = Field(v, on, label, keyboardType)
@Composable
private fun lyricCardRecompose(voted: Voted, function: () -> Unit) = LyricCard(voted, function)
@Composable
private fun lyricsEditScreenRecompose(s: String) = LyricsEditScreen(s)
@Composable
private fun objectionScreenRecompose(s: String) = ObjectionScreen(s)
@Composable
private fun objectionsRecompose(song: Song, evaluation: Evaluation) = Objections(song, evaluation)
@Composable
private fun userLyricsRecompose(song: Song) = UserLyrics(song)
@Composable
private fun voteBarRecompose(voted: Voted, s: String, s1: String, s2: String, function: () -> Unit) = VoteBar(voted, s, s1, s2, function)
