/*
 * Sends a points change and its note for one user to the admin endpoint, then reports the result
 * by toast.
 */
package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

// Adds points to or takes points from a user
internal suspend fun adjustUserPoints(id: Int, delta: MutableState<String>, note: MutableState<String>, context: Context, reload: () -> Unit) {
    action("/admin/users/$id/points", mapOf("delta" to delta.value, "note" to note.value)).onSuccess {
        // The inputs are cleared and reload runs only on success, so a failed request keeps the
        // typed delta and note.
        context.toast(it.optString("message")); delta.value = ""; note.value = ""; reload()
    }.onFailure { context.toast(it.message ?: "") }
}
