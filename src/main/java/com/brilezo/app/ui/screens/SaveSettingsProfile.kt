/*
 * Sends the edited profile fields, plus an avatar image part when one is picked, then replaces the
 * stored user with the user object from the response and toasts the server message.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.Session
import com.brilezo.app.data.action
import com.brilezo.app.util.imagePart
import com.brilezo.app.util.toast

internal suspend fun saveSettingsProfile(avatar: MutableState<Uri?>, ctx: Context, name: MutableState<String>, school: MutableState<String>, website: MutableState<String>, bio: MutableState<String>, newsletter: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // listOfNotNull gives an empty list when no avatar is chosen or imagePart returns null, so
    // only the text fields are sent.
    val files = listOfNotNull(avatar.value?.let { imagePart(ctx, it, "avatar") })
    action("/me", mapOf("name" to name.value, "school" to school.value, "website" to website.value, "bio" to bio.value, "newsletter" to if (newsletter.value) "1" else ""), files)
        .onSuccess { json -> json.optJSONObject("user")?.let { user -> Session.updateUser(ctx, user) }; toast(ctx, json.optString("message")) }
        .onFailure { toast(ctx, it.message ?: "") }
    // busy is reset after the Result is handled, whether it succeeded or failed, so the form
    // becomes usable again.
    busy.value = false
}
