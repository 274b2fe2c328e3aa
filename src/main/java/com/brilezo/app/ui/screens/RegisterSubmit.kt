/*
 * Posts the registration form to /auth/register. Success stores the returned session, resets the
 * pending referral, toasts the server message and opens the profile above home. Failure fills the
 * error state, and busy is cleared either way.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.Session
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun registerSubmit(
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmState: MutableState<String>,
    refState: MutableState<String>,
    termsState: MutableState<Boolean>,
    newsletterState: MutableState<Boolean>,
    ctx: Context,
    nav: NavHostController,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    // Ticked checkboxes are sent as "1" and unticked ones as an empty string. Both passwords go
    // untrimmed, so surrounding spaces count.
    val payload = mapOf(
        "name" to nameState.value.trim(),
        "email" to emailState.value.trim(),
        "password" to passwordState.value,
        "password_confirm" to confirmState.value,
        "ref" to refState.value.trim(),
        "terms" to if (termsState.value) "1" else "",
        "newsletter" to if (newsletterState.value) "1" else "",
        "device" to Build.MODEL
    )
    val result = action("/auth/register", payload)
    result.onSuccess { json ->
        Session.loggedIn(ctx, json.getString("token"), json.getJSONObject("user"))
        // Runs only on success, so a failed attempt leaves pendingRef as it was.
        Session.pendingRef = ""
        toast(ctx, json.optString("message"))
        nav.navigate("profile") { popUpTo("home") }
    }
    result.onFailure { errorState.value = it.message }
    busyState.value = false
}
