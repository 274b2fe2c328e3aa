/*
 * Admin reward-request UI: a private row composable lays out one RewardRequest's fields and
 * status, and a helper sends the navigator to that request's admin detail route, keyed by its id.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate

// One reward request row: id and title, requester, type and date, with the status chip on the right.
@Composable private fun RewardRequestItem(request: RewardRequest) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the text column fill whatever width the chip leaves, which keeps the
        // chip pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text("#${request.id} ${request.title}", fontWeight = FontWeight.Bold)
            Text("${request.userName} · ${request.typeLabel} · ${request.createdAt.fmtDate()}", color = C.muted, fontSize = 12.sp)
        }
        StatusChip(request.status, request.statusLabel)
    }
}

/**
 * The route carries only the id, so id 42 becomes "admin/reward/42".
 */
private fun openRewardRequest(nav: NavHostController, request: RewardRequest) = nav.go("admin/reward/${request.id}")
