package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value during composition makes that composable recompose when the state changes.
 */
internal fun readText1(state: MutableState<String>) =
    state.value

internal fun readText2(state: MutableState<String>) =
    state.value

internal fun readText3(state: MutableState<String>) =
    state.value

internal fun readText4(state: MutableState<String>) =
    state.value

fun readFlag1(state: MutableState<Boolean>) =
    state.value

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readUri(state: MutableState<Uri?>) =
    state.value

internal fun readText5(state: MutableState<String>) =
    state.value

internal fun readText6(state: MutableState<String>) =
    state.value

private fun readFlag2(state: MutableState<Boolean>) =
    state.value

internal fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A cancelled pick (null) keeps the current image.
internal fun onUriPicked(state: MutableState<Uri?>, uri: Uri?) {
    setUri(state, uri ?: readUri(state))
}

internal fun popBack(controller: NavHostController) {
    // When the back stack has nothing to pop, the call returns false and the result is ignored.
    controller.popBackStack()
}

internal fun onLangChanged(context: Context, scope: CoroutineScope, it: String) {
    // The language is stored before refreshSettingsConfig runs, so the sync always starts after the
    // change. It runs later in scope without blocking this call.
    Session.setLang(context, it)
    scope.launch { refreshSettingsConfig() }
}

internal fun launchImageOnly(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the picker to images. A cancelled pick comes back as a null Uri.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

internal fun onText1Changed(state: MutableState<String>, it: String) {
    writeText1(state, it)
}

internal fun onText2Changed(state: MutableState<String>, it: String) {
    writeText2(state, it)
}

internal fun onText3Changed(state: MutableState<String>, it: String) {
    writeText3(state, it)
}

internal fun onText4Changed(state: MutableState<String>, it: String) {
    writeText4(state, it)
}

internal fun onFlag1Changed(state: MutableState<Boolean>, it: Boolean) {
    writeFlag1(state, it)
}

// Marks the save as in progress before starting it.
internal fun onSaveClicked(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<Uri?>,
    context: Context,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<Boolean>
) {
    // The same flag is passed to saveSettingsProfile as its last argument. Setting it here, before
    // launch, makes it true before the coroutine starts.
    writeFlag2(state, true)
    scope.launch { saveSettingsProfile(state1, context, state2, state3, state4, state5, state6, state) }
}

internal fun onText5Changed(state: MutableState<String>, it: String) {
    writeText5(state, it)
}

internal fun onText6Changed(state: MutableState<String>, it: String) {
    writeText6(state, it)
}

internal fun onLoadClicked(
    scope: CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<String>,
    context: Context
) {
    // Unlike save, load sets no in-progress flag before launching.
    scope.launch { changePassword(state, state1, context) }
}

internal fun writeText1(state: MutableState<String>, value: String) { state.value = value }
internal fun writeText2(state: MutableState<String>, value: String) { state.value = value }
internal fun writeText3(state: MutableState<String>, value: String) { state.value = value }
internal fun writeText4(state: MutableState<String>, value: String) { state.value = value }
internal fun writeText5(state: MutableState<String>, value: String) { state.value = value }
internal fun writeText6(state: MutableState<String>, value: String) { state.value = value }
internal fun setUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
