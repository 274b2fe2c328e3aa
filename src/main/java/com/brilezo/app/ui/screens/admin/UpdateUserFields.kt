/*
 * Saves a user's role, status and storage quota in one admin request and reports the result by
 * toast.
 */
package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

// Changes a user's role / status / storage quota
internal suspend fun updateUserFields(id: Int, role: MutableState<String>, status: MutableState<String>, quota: MutableState<String>, context: Context, reload: () -> Unit) {
    // The quota goes as typed text under "quota_mb", with no number check before sending.
    action("/admin/users/$id", mapOf("role" to role.value, "status" to status.value, "quota_mb" to quota.value)).onSuccess {
        // Fields are not reset here, unlike the points form.
        context.toast(it.optString("message")); reload()
    }.onFailure { context.toast(it.message ?: "") }
}
