/*
 * Posts every sponsor form entry plus the consent flag to /sponsor-request, toasting the server
 * message and popping back on success, or toasting the error message on failure.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

suspend fun submitSponsorRequest(form: SnapshotStateMap<String, String>, privacy: MutableState<Boolean>, context: Context, navController: NavHostController, busy: MutableState<Boolean>) {
    // The added privacy pair replaces any privacy key already in the form map.
    val result = action("/sponsor-request", form.toMap() + ("privacy" to if (privacy.value) "1" else ""))
    result.onSuccess { json -> toast(context, json.optString("message")); navController.popBackStack() }
    result.onFailure { toast(context, it.message ?: "") }
    busy.value = false
}
