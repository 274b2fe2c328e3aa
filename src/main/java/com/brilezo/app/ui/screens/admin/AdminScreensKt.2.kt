package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.Sponsor
import com.brilezo.app.ui.go
import com.brilezo.app.util.sendEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and event handlers of the reward request panel.
internal fun rewardText1(state: MutableState<String>): String = state.value

internal fun rewardText2(state: MutableState<String>): String = state.value

internal fun rewardText3(state: MutableState<String>): String = state.value

internal fun rewardFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setRewardFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun ColumnScope.RewardRequestDescription(request: RewardRequest) {
    Text(request.description)
}

internal fun emailRewardRequester(context: Context, email: String, request: RewardRequest) {
    // The subject is the app name followed by the request title.
    sendEmail(context, email, "BrileZo — " + request.title)
}

internal fun openRewardRequester(nav: NavHostController, request: RewardRequest) {
    // The route is built as "admin/user/" plus the requester's id.
    go(nav, "admin/user/" + request.userId)
}

internal fun onRewardText1Change(state: MutableState<String>, value: String) {
    setRewardText1(state, value)
}

internal fun onRewardText2Change(state: MutableState<String>, value: String) {
    setRewardText2(state, value)
}

internal fun onRewardText3Change(state: MutableState<String>, value: String) {
    setRewardText3(state, value)
}

internal fun onRewardFlagChange(state: MutableState<Boolean>, value: Boolean) {
    setRewardFlag(state, value)
}

internal fun submitRewardDecision(
    scope: CoroutineScope,
    requestId: Int,
    text1: MutableState<String>,
    text2: MutableState<String>,
    text3: MutableState<String>,
    flag: MutableState<Boolean>,
    context: Context,
    onDone: () -> Unit
) {
    // Passes the state holders themselves rather than their current values, and runs in the
    // caller's scope, so the save stops if that scope is cancelled.
    scope.launch { saveRewardDecision(requestId, text1, text2, text3, flag, context, onDone) }
}

@Composable
fun AdminTicketsScreen() = AdminGuard { AdminTicketsContent() }

@Composable
fun AdminMessagesScreen() = AdminGuard { AdminMessagesContent() }

@Composable
fun AdminSponsorsScreen() = AdminGuard {
    // Null means not loaded yet and is kept apart from an empty list, which shows the empty
    // message instead.
    val sponsors = remember { mutableStateOf<List<Sponsor>?>(null) }
    // Runs once when this screen enters composition; an empty result still replaces null, so the
    // loader shows only until the first response.
    LaunchedEffect(Unit) { sponsors.value = api.listSponsors() }
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxSize()
            .verticalScroll(androidx.compose.foundation.rememberScrollState())
            .padding(16.dp)
    ) {
        androidx.compose.material3.Button(onClick = { go(nav, "admin/sponsor/new") }) {
            Text(t("Nouveau sponsor", "New sponsor"))
        }
        // Read once into a local so the null check and the smart cast act on the same value.
        val list = sponsors.value
        if (list == null) Loader()
        else if (list.isEmpty()) Empty(t("Aucun sponsor.", "No sponsor."))
        else list.forEach { s ->
            androidx.compose.material3.Card(
                onClick = { go(nav, "admin/sponsor/${s.id}") },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(vertical = 4.dp)
            ) {
                // SpaceBetween keeps the name at the start and pushes the status pill to the far
                // end.
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    // A sponsor without a slug shows "—" in its place.
                    Text("${s.name} (/${s.slug ?: "—"}) · ${s.tier}")
                    if (s.active) Pill(t("Actif", "Active"), Sage, Color.White)
                    else Pill(t("Inactif", "Inactive"), Ink45)
                }
            }
        }
    }
}

@Composable
fun AdminSponsorFormScreen(id: Int) = AdminGuard { AdminSponsorFormContent(id) }
