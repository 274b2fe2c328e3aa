package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.SponsorPackage
import com.brilezo.app.ui.theme.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Panel content for one sponsor package: name, description and a checked list of its items.
@Composable
private fun sponsorPackageContent(sp: SponsorPackage, typeColor: Color, scope: ColumnScope) {
    // apply emits these children into the caller's column; an empty items list leaves only the
    // name and description.
    scope.apply {
        Text(sp.name, color = typeColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(sp.desc, fontSize = 13.sp, color = C.muted, modifier = Modifier.padding(vertical = 4.dp))
        sp.items.forEach { i ->
            Row(verticalAlignment = Alignment.Top) {
                // A null content description marks the check as decorative, so screen readers skip
                // it.
                Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = C.green); Spacer(Modifier.width(6.dp))
                Text(i, fontSize = 13.sp)
            }
        }
    }
}

private fun setSponsorType(values: SnapshotStateMap<String, String>, next: String) {
    // Each write replaces the previous value and recomposes composables that read this key.
    values["sponsor_type"] = next
}

private fun setSponsorPackage(values: SnapshotStateMap<String, String>, next: String) {
    values["package"] = next
}

private fun setSponsorName(values: SnapshotStateMap<String, String>, next: String) {
    values["name"] = next
}

private fun setSponsorCompany(values: SnapshotStateMap<String, String>, next: String) {
    values["company"] = next
}

private fun setSponsorEmail(values: SnapshotStateMap<String, String>, next: String) {
    values["email"] = next
}

private fun setSponsorPhone(values: SnapshotStateMap<String, String>, next: String) {
    values["phone"] = next
}

private fun setSponsorMessage(values: SnapshotStateMap<String, String>, next: String) {
    values["message"] = next
}

private fun onSponsorFlagToggled(state: MutableState<Boolean>, value: Boolean) {
    updateSponsorFlag(state, value)
}

private fun onSponsorSubmitClicked(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    values: SnapshotStateMap<String, String>,
    goalAccepted: MutableState<Boolean>,
    context: Context,
    navController: NavHostController
) {
    // Set before launching so the busy state shows on this frame, even before the coroutine
    // starts.
    markSponsorFlag(loading, true)
    // The launch returns at once, so the click handler never waits for the submit; the loading
    // flag was already set above, before the coroutine runs.
    scope.launch {
        SponsorSubmitAction(values, goalAccepted, context, navController, loading)
    }
}
