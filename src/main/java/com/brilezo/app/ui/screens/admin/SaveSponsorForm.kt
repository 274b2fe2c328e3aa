/*
 * copies the form, adds the active flag and the id, attaches any picked logo or banner as image
 * parts, and posts all of it to /admin/sponsors in one call.
 */
package com.brilezo.app.ui.screens.admin

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.imagePart
import com.brilezo.app.util.toast

/** posts the sponsor form (logo/banner as image parts); pops the back stack on success. */
suspend fun saveSponsorForm(
    form: SnapshotStateMap<String, String>, id: Int,
    active: MutableState<Boolean>, logo: MutableState<Uri?>, banner: MutableState<Uri?>,
    ctx: Context, nav: NavHostController
) {
    // a plain copy, so these extra fields never reach the observable form map.
    val fields = HashMap(form.toMap()).apply {
        // unchecked is sent as an empty string rather than left out.
        put("active", if (active.value) "1" else "")
        if (id != 0) put("id", id.toString())
    }
    val images = listOfNotNull(
        logo.value?.let { imagePart(ctx, it, "logo") },
        banner.value?.let { imagePart(ctx, it, "banner") }
    )
    action("/admin/sponsors", fields, images)
        .onSuccess { ctx.toast(it.optString("message")); nav.popBackStack() }
        .onFailure { ctx.toast(it.message ?: "") }
}
