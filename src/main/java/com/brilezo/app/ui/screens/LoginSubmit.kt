/*
 * Posts the trimmed email, untrimmed password and device model to /auth/login. Success stores the
 * session and navigates, failure sets the error message, and the busy flag is cleared either way.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.Session
import com.brilezo.app.data.action
import com.brilezo.app.util.tr
import com.brilezo.app.util.toast

internal suspend fun loginSubmit(
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    ctx: Context,
    nav: NavHostController,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    val payload = mapOf(
        "email" to emailState.value.trim(),
        "password" to passwordState.value,
        "device" to Build.MODEL
    )
    val result = action("/auth/login", payload)
    result.onSuccess { json ->
        Session.loggedIn(ctx, json.getString("token"), json.getJSONObject("user"))
        toast(ctx, tr("Welcome back, ", "Bentornato, ") + (Session.user?.name) + "!")
        // Admins go to "admin"; anyone else, including a null user, goes to "profile".
        nav.navigate(if (Session.user?.isAdmin == true) "admin" else "profile") {
            // Keeps home on the back stack but drops the login screen above it.
            popUpTo("home")
        }
    }
    result.onFailure { errorState.value = it.message }
    busyState.value = false
}
