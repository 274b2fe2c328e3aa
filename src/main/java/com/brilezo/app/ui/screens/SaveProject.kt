/*
 * Builds the project form request from text fields, checkbox flags, an optional id and the picked
 * images, then posts it to the given path.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.brilezo.app.data.UploadPart
import com.brilezo.app.data.action
import com.brilezo.app.util.imagePart
import com.brilezo.app.util.toast

suspend fun saveProject(
    form: SnapshotStateMap<String, String>,
    flags: SnapshotStateMap<String, Boolean>,
    id: Int,
    base: String,
    screens: SnapshotStateList<Uri>,
    cover: MutableState<Uri?>,
    ctx: Context,
    nav: NavHostController,
    busy: MutableState<Boolean>,
) {
    // Copies the state map, so the edits below do not change the form.
    val fields = HashMap(form.toMap())
    for ((key, on) in flags) {
        // Flags override same-named text fields: true becomes "1" and false becomes an empty
        // string.
        fields[key] = if (on) "1" else ""
    }
    // An id of 0 means a new project, so no id field is sent.
    if (id != 0) fields["id"] = id.toString()
    val parts = mutableListOf<UploadPart>()
    // Images that imagePart cannot turn into a part are skipped.
    cover.value?.let { imagePart(ctx, it, "cover")?.let(parts::add) }
    screens.forEach { imagePart(ctx, it, "screens[]")?.let(parts::add) }
    action(base, fields, parts).onSuccess {
        toast(ctx, it.optString("message"))
        nav.popBackStack()
    }.onFailure { toast(ctx, it.message ?: "") }
    // Runs after either outcome.
    busy.value = false
}
