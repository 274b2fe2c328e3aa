package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.brilezo.app.data.AppConfig
import com.brilezo.app.data.ImageItem
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

private fun writeFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: androidx.compose.runtime.MutableState<String>) = state.value

fun readUri(state: androidx.compose.runtime.MutableState<Uri?>) = state.value

private fun readName(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun isSaving(state: androidx.compose.runtime.MutableState<Boolean>) = state.value

fun setSaving(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHint(state: androidx.compose.runtime.MutableState<String>) = state.value

/**
 * A null result, as from a cancelled pick, passes the current value back, so cancelling never
 * clears an earlier choice.
 */
fun onProjectUriResult(state: androidx.compose.runtime.MutableState<Uri?>, uri: Uri?) =
    setProjectUri(state, uri ?: readUri(state))

/**
 * Appends rather than replaces, so several picks add up; an empty result adds nothing.
 */
fun onImagesPicked(list: androidx.compose.runtime.snapshots.SnapshotStateList<Uri>, items: List<Uri>) {
    list += items
}

// Builds a form field bound to the given key of the form map.
private fun projectField(form: SnapshotStateMap<String, String>, key: String, label: String, multi: Boolean = false,
                         keyboard: KeyboardType = KeyboardType.Text): @Composable () -> Unit = {
    Field(form[key] ?: "", remember(key) { { f: String -> form[key] = f } }, label,
        singleLine = !multi, maxLines = if (multi) 5 else 1, keyboardType = keyboard)
}

fun closeForm(nav: NavHostController) {
    nav.popBackStack()
}

@Composable
private fun RowScope.TopBarAction(projectId: Int, scope: CoroutineScope, isAdmin: Boolean, ctx: Context,
                                  nav: NavHostController) {
    // Only a nonzero projectId gets a delete button. The click lambda is remembered on every value
    // it captures, so it is rebuilt whenever any of them changes. Deletion runs in the coroutine
    // scope, not on the click itself.
    if (projectId != 0) IconButton(onClick = remember(scope, isAdmin, projectId, ctx, nav) { {
        scope.launch { deleteProject(isAdmin, projectId, ctx, nav) }
    } }) {
        Icon(Icons.Default.Delete, null)
    }
}

fun cancelForm(nav: NavHostController) {
    nav.popBackStack()
}

@Composable
private fun ColumnScope.ProjectIntroPanel(config: AppConfig, ctx: Context) {
    Text(tr("Step 1 — Put your code on GitHub", "Passo 1 — Metti il codice su GitHub"),
        style = MaterialTheme.typography.titleMedium)
    Text(tr("BrileZo does not host files: the code lives on GitHub, here you publish the " +
                "showcase page with screenshots.",
        "BrileZo non ospita file: il codice sta su GitHub, qui pubblichi la pagina vetrina " +
                "con gli screenshot."),
        color = C.Muted, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 6.dp))
    // Steps are numbered from 1 in list order.
    listOf(
        tr("Open the community repository and tap \"Fork\".",
            "Apri il repository della community e tocca \"Fork\"."),
        tr("Add a folder projects/your-name-project with the code and a README.",
            "Aggiungi una cartella projects/tuo-nome-progetto con il codice e un README."),
        tr("Open a pull request: the admin will merge it.",
            "Apri una pull request: l'amministratore la unirà."),
        tr("Paste below the link to your folder (or your own public repository).",
            "Incolla qui sotto il link alla tua cartella (o al tuo repository pubblico)."),
    ).forEachIndexed { i, step ->
        Text("${i + 1}. $step", fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
    }
    // The button appears only when a repository address is configured; a blank value hides it
    // together with its spacer.
    if (config.communityRepo.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        OutlineButton(tr("Open the repository", "Apri il repository"), Icons.Default.Code) {
            openUrl(ctx, config.communityRepo)
        }
    }
}

fun setCategory(form: SnapshotStateMap<String, Any>, v: String) {
    form["category"] = v
}

fun setOrigin(form: SnapshotStateMap<String, Any>, v: String) {
    form["origin"] = v
}

fun setTemplate(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_template"] = v
}

fun setOpenSource(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_open_source"] = v
}

fun setAi(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_ai"] = v
}

fun setShowEmail(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["show_email"] = v
}

/**
 * Single image only; the launcher delivers one Uri or null.
 */
fun launchCoverPicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) =
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

/**
 * Same image-only filter as the cover, but the launcher delivers a list.
 */
fun launchGalleryPicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) =
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

fun LazyListScope.imageRows(list: SnapshotStateList<ImageItem>, uris: SnapshotStateList<Uri>,
                            scope: CoroutineScope, ctx: Context) {
    // Existing images are keyed by id, as "e" + id; an id of 5 becomes "e5".
    items(list, key = { "e" + it.id }) {
        Box(Modifier.aspectRatio(1f).padding(2.dp).clip(RoundedCornerShape(6.dp)).background(C.SurfaceHigh),
            contentAlignment = Alignment.TopEnd) {
            AsyncImage(it.imageUrl, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            // The spinner shows while the image has no URL yet, on top of the empty placeholder.
            if (it.imageUrl.isNullOrBlank()) CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), strokeWidth = 2.dp)
            IconButton(onClick = remember(scope, ctx, list) {
                { scope.launch { removeExistingImage(it, list, ctx, scope) } } },
                modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, tr("Remove", "Rimuovi"), tint = C.Warning, modifier = Modifier.size(16.dp))
            }
        }
    }
    // The "n" prefix keeps these keys apart from the "e" keys above, since both lists share one
    // lazy list and its keys must be unique. Each uri must appear only once in uris, or two rows
    // get the same key.
    items(uris, key = { u -> "n$u" }) { u ->
        Box(Modifier.aspectRatio(1f).padding(2.dp).clip(RoundedCornerShape(6.dp)).background(C.SurfaceHigh),
            contentAlignment = Alignment.TopEnd) {
            AsyncImage(model = u, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize())
            // Removes by value, so only this uri's first occurrence goes.
            IconButton(onClick = remember(u, uris) { { uris.remove(u) } }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, tr("Remove", "Rimuovi"), tint = C.Warning, modifier = Modifier.size(16.dp))
            }
        }
    }
}

fun setStatus(form: SnapshotStateMap<String, Any>, v: String) {
    form["status"] = v
}

fun setFeatured(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["featured"] = v
}

fun setNew(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_new"] = v
}

fun saveProjectClick(scope: CoroutineScope, state: MutableState<Boolean>, form: SnapshotStateMap<String, Any>,
                     holder: SnapshotStateMap<String, Any?>, projectId: Int, coverUri: String?,
                     imageList: SnapshotStateList<ImageItem>, status: MutableState<String>, ctx: Context,
    nav: NavHostController) {
    // Set before launching, so the busy state appears on this click rather than when the coroutine
    // first runs.
    state.value = true
    scope.launch { saveProject(form, holder, projectId, coverUri, imageList, status, ctx, nav, state) }
}

/**
 * Keeps only the text after the last "/project/": "a/project/7" routes to "project/7". A string
 * without that marker is appended whole.
 */
fun openProjectLink(nav: NavHostController, url: String) =
    go(nav, "project/" + url.substringAfterLast("/project/"))
