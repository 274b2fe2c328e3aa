package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Project entry inside a profile panel: title, labels, stats, the admin note
// of a rejected project, and its status chip.
@Composable
private fun ColumnScope.ProfileHeaderContent(project: Project) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column the leftover width, so the status chip keeps its own size
        // at the right edge.
        Column(Modifier.weight(1f)) {
            Text(project.title, fontWeight = FontWeight.Bold)
            Text("${project.categoryLabel} · ${project.originLabel}", color = C.muted, fontSize = 12.sp)
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MiniStat(Icons.Default.Visibility, project.views)
                MiniStat(Icons.Default.Download, project.downloads)
                MiniStat(Icons.Default.Favorite, project.likes, C.pink)
            }
            // The note shows only when the status is exactly "rejected"; any other status hides it
            // even if a note is set.
            if (project.status == "rejected" && project.adminNote != null)
                Text(project.adminNote, color = C.red, fontSize = 12.sp)
        }
        StatusChip(project.status, project.statusLabel)
    }
}

private fun openTickets(navController: NavHostController) { navController.go("tickets") }
private fun openCommunity(navController: NavHostController) { navController.go("community") }
private fun openSettings(navController: NavHostController) { navController.go("settings") }

/**
 * This returns at once; the block runs in the given scope and stops if that scope is cancelled.
 */
private fun launchProfileAction(scope: CoroutineScope, context: Context, navController: NavHostController) {
    scope.launch {
        profileActionBlock(context, navController)
    }
}

@Composable
fun MenuRow(icon: ImageVector, text: String, tint: Color = C.cyan, onClick: () -> Unit) {
    // The clip comes before clickable so the press ripple stays inside the rounded corners, and
    // padding comes after clickable so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons carry no content description because the row text already says what the row
        // does.
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Text(text, Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Icon(Icons.Default.ChevronRight, null, tint = C.muted)
    }
}
