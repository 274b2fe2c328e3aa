package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun changePassword(current: MutableState<String>, pw: MutableState<String>, ctx: Context) {
    // The new password is sent as its own confirmation, so the two always match; fields clear only
    // on success.
    action("/me/password", mapOf("current" to current.value, "password" to pw.value, "password_confirm" to pw.value))
        .onSuccess { j -> toast(ctx, j.optString("message")); current.value = ""; pw.value = "" }
        .onFailure { toast(ctx, it.message ?: "") }
}
