/*
 * sends the reward request's edited status, note, delivery link and notify flag to
 * /admin/rewards/{id}, then runs the caller's reload so the screen shows the server's new state.
 */
package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

/** posts the status, admin note, delivery link and notify flag; reloads on success. */
suspend fun submitRewardAction(
    id: Int, status: MutableState<String>, note: MutableState<String>,
    delivery: MutableState<String>, notify: MutableState<Boolean>, ctx: Context, reload: () -> Unit
) {
    // notify off is sent as an empty string, not omitted.
    action("/admin/rewards/$id", mapOf(
        "status" to status.value, "admin_note" to note.value,
        "delivery_url" to delivery.value, "notify" to (if (notify.value) "1" else "")
    ))
        .onSuccess { ctx.toast(it.optString("message")); reload() }
        .onFailure { ctx.toast(it.message ?: "") }
}
