/*
 * Sends a password change through action and shows the outcome as a toast; both fields are cleared
 * only on success, so input from a failed attempt stays in place.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun changePassword(currentPassword: MutableState<String>, newPassword: MutableState<String>, ctx: Context) {
    // The new password fills both password and password_confirm, so the two always match.
    action("/me/password", mapOf("current" to currentPassword.value, "password" to newPassword.value, "password_confirm" to newPassword.value))
        .onSuccess { json -> toast(ctx, json.optString("message")); currentPassword.value = ""; newPassword.value = "" }
        .onFailure { toast(ctx, it.message ?: "") }
}
