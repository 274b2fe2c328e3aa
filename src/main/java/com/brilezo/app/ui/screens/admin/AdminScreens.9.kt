package com.brilezo.app.ui.screens.admin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.brilezo.app.data.Sponsor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the sponsor form screen (state readers and writers, field
// updaters, the image pickers, the top bar action and the save action) and
// the user and reward field setters.

private fun readFirstUri(state: MutableState<Uri?>): Uri? = state.value
private fun setFirstUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

// A cancelled pick keeps the current image.
private fun onFirstUriPicked(state: MutableState<Uri?>, uri: Uri?) {
            setFirstUri(state, uri ?: readFirstUri(state))
        }

private fun pickFirstImage(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
            // The picker shows images only; a cancelled pick comes back as a null Uri, which the
            // picked handler ignores.
            launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

private fun readSecondUri(state: MutableState<Uri?>): Uri? = state.value
private fun setSecondUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

// A cancelled pick keeps the current image.
private fun onSecondUriPicked(state: MutableState<Uri?>, uri: Uri?) {
            setSecondUri(state, uri ?: readSecondUri(state))
        }

private fun pickSecondImage(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
            launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

private fun readSponsorFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSponsorFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun onSponsorFlagChanged(state: MutableState<Boolean>, b: Boolean) {
            setSponsorFlag(state, b)
        }

private fun popBack(controller: NavHostController) {
            // popBackStack returns false and stays put when nothing can be popped.
            controller.popBackStack()
        }

// Top bar actions of the sponsor form; only shown when editing an existing sponsor.
@Composable
private fun RowScope.SponsorFormActions(
    id: Int,
    scope: CoroutineScope,
    controller: NavHostController,
    onAction: suspend (Int, NavHostController) -> Unit,
) {
    if (id != 0) {
        // The suspend action runs in the screen's scope, so the click handler returns at once, and
        // leaving the screen cancels the action.
        IconButton(onClick = { scope.launch { onAction(id, controller) } }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}

private fun readSponsor(state: MutableState<Sponsor?>): Sponsor? = state.value
private fun setSponsor(state: MutableState<Sponsor?>, value: Sponsor?) { state.value = value }

/**
 * Writing to the snapshot map makes any composable that reads this key recompose. Each setter owns
 * one fixed key, which must stay in step with whatever reads the form.
 */
private fun putName(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["name"] = v
        }
    }

private fun putUrl(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["url"] = v
        }
    }

private fun putTagline(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["tagline"] = v
        }
    }

private fun putSponsorType(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["sponsor_type"] = v
        }
    }

private fun putTier(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["tier"] = v
        }
    }

private fun putPlacement(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["placement"] = v
        }
    }

private fun putStartsOn(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["starts_on"] = v
        }
    }

private fun putEndsOn(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["ends_on"] = v
        }
    }

private fun putSort(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            // Only digit characters survive, so "12a-3" becomes "123" and "-5" becomes "5"; a sort
            // value can never be negative, and input with no digits stores an empty string.
            this["sort"] = v.filter { it.isDigit() }
        }
    }

// Runs the sponsor form's save action in the screen's coroutine scope.
private fun launchSave(
    scope: CoroutineScope,
    form: SnapshotStateMap<String, String>,
    id: Int,
    saving: MutableState<Boolean>,
    firstUri: MutableState<Uri?>,
    context: Context,
    secondUri: MutableState<Uri?>,
    controller: NavHostController,
    save: suspend (SnapshotStateMap<String, String>, Int, MutableState<Boolean>, MutableState<Uri?>, Context, MutableState<Uri?>, NavHostController) -> Unit,
) {
            // The states themselves are handed over, not their values, so save can flip the saving
            // flag and read whichever images are picked when it runs. The call returns at once,
            // and leaving the scope cancels the save.
            scope.launch { save(form, id, saving, firstUri, context, secondUri, controller) }
        }

private fun setProjectRowValue(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setUserFieldOne(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setUserFieldTwo(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setUserFieldThree(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setUserFieldFour(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setUserFieldFive(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setRewardFieldOne(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setRewardFieldTwo(state: MutableState<String>, s: String) {
            state.value = s
        }

private fun setRewardFieldThree(state: MutableState<String>, s: String) {
            state.value = s
        }
