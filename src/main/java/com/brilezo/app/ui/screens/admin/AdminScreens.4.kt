package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Project
import com.brilezo.app.ui.components.Field
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope

/** Project moderation screen, only shown to admins. */
@Composable
fun AdminProjectsScreen() {
    AdminGuard { AdminProjectsBody() }
}

/** User management screen, only shown to admins. */
@Composable
fun AdminUsersScreen() {
    AdminGuard { AdminUsersBody() }
}

/** Management screen of the user with the given `id`, only shown to admins. */
@Composable
fun AdminUserScreen(id: Int) {
    AdminGuard { AdminUserScreenBody(id) }
}

// ------------------------------- Projects (moderation) --------------------

private val StatusTabs = listOf(
    "pending"  to tr("Pending", "In revisione"),
    "approved" to tr("Approved", "Approvati"),
    "hidden"   to tr("Hidden", "Nascosti"),
    "featured" to tr("Featured", "Featured"),
    "rejected" to tr("Rejected", "Rifiutati"),
    "all"      to tr("All", "Tutti")
)


@Composable
private fun AdminProjectRow(
    p: Project,
    scope: CoroutineScope,
    context: Context,
    onDone: () -> Unit
) {
    // Dialog visibility and the typed reason live only in this row's composition. Rejecting a
    // project always goes through the dialog so a reason can be entered.
    var rejectDialog by remember { mutableStateOf(false) }
    // The reason is never cleared here, so reopening the dialog shows the text typed last time.
    var reason by remember { mutableStateOf("") }

    Card(
        colors = CardDefaults.cardColors(containerColor = BrileZoColors.CardBg),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, Color(0xFF30363D))
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(p.name, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            // A missing author shows a dash. The AI-assisted suffix is appended only when the flag
            // is set.
            Text(
                tr("by ", "da ") + (p.author_username ?: "—") +
                    " • " + relativeTime(p.created_at) +
                    if (p.ai_assisted) " • ${tr("AI-assisted", "AI-assisted")}" else "",
                color = Color.Gray, fontSize = 12.sp
            )
            // A null or blank description is skipped together with its spacer, so no empty gap is
            // left.
            p.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = Color(0xFFC9D1D9), fontSize = 13.sp)
            }
            // The refusal line appears only when a non-blank reason exists.
            p.refused_reason?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text("${tr("Refused:", "Rifiutato:")} $it", color = BrileZoColors.Rose, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Approve, Hide and Feature act at once, with no confirmation step. Only Reject
                // asks first.
                SmallAction(tr("Approve", "Approva"), BrileZoColors.Green) {
                    moderate(scope, p, context, onDone, "approve")
                }
                SmallAction(tr("Hide", "Nascondi"), Color(0xFF8B949E)) {
                    moderate(scope, p, context, onDone, "hide")
                }
                SmallAction(tr("Reject", "Rifiuta"), BrileZoColors.Rose) {
                    rejectDialog = true
                }
                // Both labels send the same "feature" action. Only the button text depends on
                // is_featured.
                SmallAction(
                    if (p.is_featured) tr("Unfeature", "Rimuovi featured") else tr("Feature", "Featured"),
                    BrileZoColors.Gold
                ) {
                    moderate(scope, p, context, onDone, "feature")
                }
            }
        }
    }

    // The dialog is declared outside the Card but still opens as its own window. Dismissing it
    // sends nothing.
    if (rejectDialog) {
        AlertDialog(
            onDismissRequest = { rejectDialog = false },
            containerColor = BrileZoColors.CardBg,
            title = { Text(tr("Reject project", "Rifiuta progetto"), color = Color.White) },
            text = {
                Field(
                    value = reason,
                    onChange = { reason = it },
                    label = tr("Reason (sent to the author)", "Motivo (inviato all'autore)"),
                    singleLine = false,
                    minLines = 3
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    rejectDialog = false
                    moderate(scope, p, context, onDone, "reject", reason)
                }) {
                    Text(tr("Reject", "Rifiuta"), color = BrileZoColors.Rose)
                }
            },
            dismissButton = {
                TextButton(onClick = { rejectDialog = false }) {
                    Text(tr("Cancel", "Annulla"), color = Color.Gray)
                }
            }
        )
    }
}

/**
 * Compact outlined button. Its border uses the label colour at 60% alpha, so each action reads as
 * a tinted outline.
 */
@Composable
private fun SmallAction(label: String, color: Color, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, color.copy(alpha = 0.6f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(label, color = color, fontSize = 12.sp) }
}

// ------------------------------- Single user management -------------------------


@Composable
private fun StatCard(label: String, value: String, color: Color) {
    // The fixed 100.dp width keeps stat cards the same size in a row, whatever the length of the
    // value or label.
    Card(
        colors = CardDefaults.cardColors(containerColor = BrileZoColors.CardBg),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Color(0xFF30363D)),
        modifier = Modifier.width(100.dp)
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(value, color = color, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(label, color = Color.Gray, fontSize = 11.sp)
        }
    }
}
