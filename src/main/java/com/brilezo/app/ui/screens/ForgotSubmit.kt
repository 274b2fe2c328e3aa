/*
 * Sends the trimmed email to /auth/forgot, then on success toasts the server's message and goes
 * back, or on failure toasts the error text.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun forgotSubmit(
    emailState: MutableState<String>,
    ctx: Context,
    nav: NavHostController,
    busyState: MutableState<Boolean>
) {
    val payload = mapOf("email" to emailState.value.trim())
    val result = action("/auth/forgot", payload)
    result.onSuccess { json ->
        toast(ctx, json.optString("message")); nav.popBackStack()
    }
    result.onFailure { toast(ctx, it.message ?: "") }
    // Runs after either outcome, so the caller's busy state is reset even when the request fails.
    busyState.value = false
}
