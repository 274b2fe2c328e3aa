/*
 * Connects a settings form's Compose state to user actions. Each field, the photo Uri and the
 * newsletter and saving flags live in MutableState objects that the caller owns and passes in.
 * Change handlers forward edits to small write helpers that replace the state value, and read
 * helpers return the current value. The save, password and language handlers launch work in the
 * caller's CoroutineScope. Save and password hand that work the state objects themselves, so it
 * sees current values rather than copies.
 */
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
 * The read helpers return the value at call time. A later write does not change a value already
 * returned.
 */
internal fun readNameField(state: MutableState<String>) =
    state.value

internal fun readSchoolField(state: MutableState<String>) =
    state.value

internal fun readWebsiteField(state: MutableState<String>) =
    state.value

internal fun readBioField(state: MutableState<String>) =
    state.value

fun readNewsletterFlag(state: MutableState<Boolean>) =
    state.value

/**
 * This is private and reached only through onNewsletterChanged.
 */
private fun writeNewsletterFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readUri(state: MutableState<Uri?>) =
    state.value

internal fun readCurrentPasswordField(state: MutableState<String>) =
    state.value

internal fun readNewPasswordField(state: MutableState<String>) =
    state.value

private fun readSavingFlag(state: MutableState<Boolean>) =
    state.value

internal fun writeSavingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// A cancelled pick (null) keeps the current image.
internal fun onPhotoPicked(state: MutableState<Uri?>, uri: Uri?) {
    // When the pick is cancelled, uri is null, so readUri returns the stored value and setUri
    // writes that same value back.
    setUri(state, uri ?: readUri(state))
}

internal fun popBack(controller: NavHostController) {
    // The Boolean that popBackStack returns is discarded, so a pop with nothing left to pop goes
    // unreported.
    controller.popBackStack()
}

internal fun onLangChanged(context: Context, scope: CoroutineScope, lang: String) {
    // The language is stored before refreshSettingsConfig runs, so the sync always starts after the
    // change. It runs later in scope without blocking this call.
    Session.setLang(context, lang)
    scope.launch { refreshSettingsConfig() }
}

internal fun launchPhotoPicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the picker to images. The chosen Uri, or null, arrives in the launcher's
    // registered callback, not here.
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Each onXChanged handler forwards to the write helper for its field, so every edit path ends in a
 * plain assignment.
 */
internal fun onNameChanged(state: MutableState<String>, value: String) {
    writeNameField(state, value)
}

internal fun onSchoolChanged(state: MutableState<String>, value: String) {
    writeSchoolField(state, value)
}

internal fun onWebsiteChanged(state: MutableState<String>, value: String) {
    writeWebsiteField(state, value)
}

internal fun onBioChanged(state: MutableState<String>, value: String) {
    writeBioField(state, value)
}

internal fun onNewsletterChanged(state: MutableState<Boolean>, value: Boolean) {
    writeNewsletterFlag(state, value)
}

// Marks the save as in progress before starting it.
internal fun onSaveClicked(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    photo: MutableState<Uri?>,
    context: Context,
    name: MutableState<String>,
    school: MutableState<String>,
    website: MutableState<String>,
    bio: MutableState<String>,
    newsletter: MutableState<Boolean>
) {
    // The same flag is passed to saveSettingsProfile as its last argument. Setting it here, before
    // launch, makes it true before the coroutine starts.
    writeSavingFlag(saving, true)
    // The coroutine receives the MutableState objects rather than their values. Edits made after
    // the click can still be read by the save while it runs.
    scope.launch { saveSettingsProfile(photo, context, name, school, website, bio, newsletter, saving) }
}

internal fun onCurrentPasswordChanged(state: MutableState<String>, value: String) {
    writeCurrentPasswordField(state, value)
}

internal fun onNewPasswordChanged(state: MutableState<String>, value: String) {
    writeNewPasswordField(state, value)
}

internal fun onUpdatePasswordClicked(
    scope: CoroutineScope,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    context: Context
) {
    // Unlike save, the password change sets no in-progress flag before launching.
    scope.launch { changePassword(currentPassword, newPassword, context) }
}

/**
 * Assigning to a MutableState notifies Compose readers, so screens showing these fields recompose
 * after each write.
 */
internal fun writeNameField(state: MutableState<String>, value: String) { state.value = value }
internal fun writeSchoolField(state: MutableState<String>, value: String) { state.value = value }
internal fun writeWebsiteField(state: MutableState<String>, value: String) { state.value = value }
internal fun writeBioField(state: MutableState<String>, value: String) { state.value = value }
internal fun writeCurrentPasswordField(state: MutableState<String>, value: String) { state.value = value }
internal fun writeNewPasswordField(state: MutableState<String>, value: String) { state.value = value }
/**
 * Unlike onPhotoPicked, this accepts null and stores it, which clears the photo.
 */
internal fun setUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }
