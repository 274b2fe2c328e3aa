/*
 * Submits a reward request; on success it syncs points when the response has them, toasts the
 * message, clears the text fields and calls reload.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.Session
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun submitRewards(type: MutableState<String>, title: MutableState<String>, desc: MutableState<String>, ctx: Context, reload: () -> Unit, busy: MutableState<Boolean>) {
    // Only title and description are cleared, so the chosen type stays set for the next
    // submission.
    action("/rewards", mapOf("software_type" to type.value, "title" to title.value, "description" to desc.value))
        .onSuccess { json -> if (json.has("points")) Session.updatePoints(json.optInt("points")); toast(ctx, json.optString("message")); title.value = ""; desc.value = ""; reload() }
        .onFailure { toast(ctx, it.message ?: "") }
    // busy is reset after either outcome of the request.
    busy.value = false
}
