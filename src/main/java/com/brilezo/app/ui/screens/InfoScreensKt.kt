package com.brilezo.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.ui.go
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSubject(state: MutableState<String>): String = state.value

private fun readEmail(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<String>): String = state.value

private fun readEmailTouched(state: MutableState<Boolean>): Boolean = state.value

private fun setEmailTouched(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFormSubmitted(state: MutableState<Boolean>): Boolean = state.value

private fun setFormSubmitted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onBackClick(controller: NavHostController) { controller.popBackStack() }

private fun onSubjectChange(subject: MutableState<String>, it: String) { subject.value = it }

private fun onEmailChange(email: MutableState<String>, it: String) { email.value = it }

private fun onNameChange(name: MutableState<String>, it: String) { name.value = it }

private fun onMessageChange(message: MutableState<String>, it: String) { message.value = it }

private fun onEmailTouchedChange(emailTouched: MutableState<Boolean>, it: Boolean) { setEmailTouched(emailTouched, it) }

// Marks the form as submitted, then finishes the submission in a coroutine.
private fun onSubmitClick(
    scope: CoroutineScope,
    formSubmitted: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    category: MutableState<String>,
    context: Context,
    controller: NavHostController,
) {
    // Set before launching, so the submitted state is visible at once rather than only when the
    // coroutine first runs.
    setFormSubmitted(formSubmitted, true)
    scope.launch {
        Toast.makeText(context, "Form submitted. Thanks for your message!", Toast.LENGTH_SHORT).show()

        controller.navigate("home") {
            // Removes the existing home entry and everything above it before pushing a fresh one,
            // so back from home cannot return to this form.
            popUpTo("home") { inclusive = true }
            launchSingleTop = true
        }
        // Reset only after navigating, so the flag stays true for the whole time the launched work
        // is pending.
        formSubmitted.value = false
    }
}

private fun onSponsorClick(controller: NavHostController) { controller.go("sponsor") }
