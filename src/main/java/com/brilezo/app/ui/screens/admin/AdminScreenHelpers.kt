/*
 * Defines the admin entry screens and the small helpers their panels use. Each screen passes its
 * content as a lambda to AdminGuard. Form fields are MutableState<String> or MutableState<Boolean>
 * holders, which are read and written through one-line accessors; the quota and points setters
 * filter the typed text first. Actions launch a coroutine on a caller-supplied scope and hand the
 * state holders to adjustUserPoints or submitRewardAction. Navigation helpers build route strings
 * such as "admin/user/7" and pass them to go.
 */
package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.User
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.util.sendEmail
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Admin screen for reward requests. */
@Composable
fun AdminRewardsScreen() {
    AdminGuard { AdminRewards() }
}

/** Detail of the single reward request [id]. */
@Composable
fun AdminRewardScreen(id: Int) {
    AdminGuard {
        // These values are captured during composition so the detail panel's handlers can launch
        // work, open mail and navigate later; a scope from rememberCoroutineScope is cancelled
        // when this content leaves composition.
        val scope = rememberCoroutineScope(); val context = LocalContext.current; val nav = localNav.current
        // The load state feeds LoadBox, and reload is also handed to AdminRewardDetail so the
        // panel can ask for request id again after it acts.
        val (load, reload) = rememberLoad(id) { fetchRewardRequest(id) }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The title is built by tr from an English and an Italian string, each carrying the
            // request number, e.g. "Request #12".
            TopBar(tr("Request #$id", "Richiesta #$id"), onBack = { nav.popBackStack() })
            LoadBox(load, reload) { request -> AdminRewardDetail(scope, id, context, reload, nav, request) }
        }
    }
}

/** State reader. */
private fun readUserRole(state: MutableState<String>) = state.value

/** State reader. */
private fun readUserStatus(state: MutableState<String>) = state.value

/** State reader. */
private fun readQuotaMb(state: MutableState<String>) = state.value

/** Opens a mail to [user]. */
internal fun emailUser(context: Context, user: User) {
    // The subject is always the fixed text "BrileZo", whichever user is mailed.
    sendEmail(context, user.email, "BrileZo")
}

/** State setter. */
private fun setUserRole(state: MutableState<String>, value: String) {
    state.value = value
}

/** State setter. */
private fun setUserStatus(state: MutableState<String>, value: String) {
    state.value = value
}

/** State setter that keeps only the digits. */
internal fun setQuotaMb(state: MutableState<String>, value: String) {
    // Non-digits are dropped rather than rejected, so "1,024 MB" becomes "1024" and "abc" becomes
    // the empty string.
    state.value = value.filter { c -> c.isDigit() }
}

/** State setter that keeps only digits and minus signs. */
internal fun setPointsDelta(state: MutableState<String>, value: String) {
    // Minus signs are kept wherever they appear, so "-25a0" becomes "-250", and "5-3" passes
    // through unchanged.
    state.value = value.filter { c -> c.isDigit() || c == '-' }
}

/** State setter. */
private fun setPointsReason(state: MutableState<String>, value: String) {
    state.value = value
}

/** Applies the amount and note from the two fields to user [id]; on success clears them and calls [reload]. */
internal fun applyPointsAdjustment(context: Context, scope: CoroutineScope, id: Int, delta: MutableState<String>, note: MutableState<String>, reload: () -> Unit) {
    // The amount goes as typed, e.g. "-250"; the server reads it as the delta.
    scope.launch { adjustUserPoints(id, delta, note, context, reload) }
}

/** Opens the admin page of [p]. */
internal fun openAdminProject(nav: NavHostController, p: Project) = go(nav, "admin/project?id=${p.id}")

/** Opens the admin page of [u]. */
internal fun openAdminUser(nav: NavHostController, u: User) = go(nav, "admin/user/${u.id}")

// State accessors and event handlers of the reward request panel.
internal fun readRewardStatus(state: MutableState<String>): String = state.value

internal fun readRewardNote(state: MutableState<String>): String = state.value

internal fun readDeliveryUrl(state: MutableState<String>): String = state.value

internal fun readNotifyUser(state: MutableState<Boolean>): Boolean = state.value

private fun setNotifyUser(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun ColumnScope.RewardRequestDescription(request: RewardRequest) {
    // The ColumnScope receiver means this can only be called inside a Column; the description is
    // shown as plain text.
    Text(request.description)
}

/**
 * The subject joins the app name and the request title, e.g. title "Gift card" gives "BrileZo —
 * Gift card".
 */
internal fun emailRewardRequester(context: Context, email: String, request: RewardRequest) {
    sendEmail(context, email, "BrileZo — " + request.title)
}

internal fun openRewardRequester(nav: NavHostController, request: RewardRequest) {
    // The route has the same form as in openAdminUser but uses the requester's userId, e.g. 42
    // gives "admin/user/42".
    go(nav, "admin/user/" + request.userId)
}

/**
 * These change handlers forward the value unchanged, with no filtering, unlike setQuotaMb and
 * setPointsDelta.
 */
internal fun onRewardStatusChange(state: MutableState<String>, value: String) {
    setRewardStatus(state, value)
}

internal fun onRewardNoteChange(state: MutableState<String>, value: String) {
    setRewardNote(state, value)
}

internal fun onDeliveryUrlChange(state: MutableState<String>, value: String) {
    setDeliveryUrl(state, value)
}

internal fun onNotifyUserChange(state: MutableState<Boolean>, value: Boolean) {
    setNotifyUser(state, value)
}

/**
 * The state holders are passed rather than their values, so submitRewardAction reads the fields'
 * contents when the coroutine runs; this call returns at once, and onDone is passed through
 * untouched.
 */
internal fun submitRewardDecision(
    scope: CoroutineScope,
    requestId: Int,
    status: MutableState<String>,
    adminNote: MutableState<String>,
    deliveryUrl: MutableState<String>,
    notify: MutableState<Boolean>,
    context: Context,
    onDone: () -> Unit
) {
    scope.launch { submitRewardAction(requestId, status, adminNote, deliveryUrl, notify, context, onDone) }
}

@Composable
fun AdminTicketsScreen() = AdminGuard { AdminSupport.AdminTickets.Content() }

@Composable
fun AdminMessagesScreen() = AdminGuard { AdminMessages.MessagesScreen() }

@Composable
fun AdminSponsorsScreen() = AdminGuard { AdminSponsorsList() }

/**
 * The id passed in is forwarded unchanged to the form content.
 */
@Composable
fun AdminSponsorFormScreen(id: Int) = AdminGuard { AdminSponsorFormContent(id) }
