/*
 * Posts the contact form fields and consent flag to the /contact action and toasts the result,
 * leaving the screen only on success.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

suspend fun submitContact(name: MutableState<String>, email: MutableState<String>, company: MutableState<String>, message: MutableState<String>, privacy: MutableState<Boolean>, context: Context, navController: NavHostController, busy: MutableState<Boolean>) {
    // Privacy is sent as 1 only when the consent box is checked.
    val result = action("/contact", mapOf("name" to name.value, "email" to email.value, "company" to company.value, "message" to message.value, "privacy" to if (privacy.value) "1" else ""))
    result.onSuccess { json -> toast(context, json.optString("message")); navController.popBackStack() }
    result.onFailure { toast(context, it.message ?: "") }
    // Cleared after either outcome, success or failure.
    busy.value = false
}
