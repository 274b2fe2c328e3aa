/*
 * Renders the admin card body for one contact or sponsor message inside a column: a header with a
 * kind chip and timestamp, the sender's identity and contact lines, the message text, and an
 * action row. Reply opens an email to the sender. Sponsor messages also get a button that opens
 * the sponsor banner screen. Delete posts an admin action and then calls the caller's reload
 * callback so the list can refresh. Labels switch between English and Italian through tr.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.sendEmail
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object ComposableSingletonsAdminScreensKt {

    // Panel body for one contact or sponsor message: header row, sender details, text and actions.
    @Composable
    private fun ColumnScope.panelContent(
        m: com.brilezo.app.data.ContactMessage,
        ctx: android.content.Context,
        nav: NavHostController,
        scope: CoroutineScope,
        reload: () -> Unit,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sponsor messages use the "in_progress" chip group and every other kind uses "open",
            // so the chip style tells the two apart.
            val group = if (m.kind == "sponsor") "in_progress" else "open"
            // With pkg "gold" the label is "Sponsor · Gold", and with a null pkg it is just
            // "Sponsor".
            val label = if (m.kind == "sponsor") {
                "Sponsor" + (m.pkg?.let { pk -> " · " + pk.replaceFirstChar { it.uppercase() } } ?: "")
            } else tr("Contact", "Contatto")
            StatusChip(group, label)
            Spacer(Modifier.weight(1f))
            Text(m.createdAt.fmtDate(true), color = C.muted, fontSize = 11.sp)
        }
        // Company and type label are appended only when present, so the line reads "Ann · Acme
        // (Agency)" or just "Ann".
        Text(
            m.name + (m.company?.let { " · $it" } ?: "") + (if (m.typeLabel.isNotBlank()) " (${m.typeLabel})" else ""),
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(m.email + (m.phone?.let { " · $it" } ?: ""), color = C.blue, fontSize = 12.sp)
        Text(m.message, modifier = Modifier.padding(vertical = 6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlineButton(
                tr("Reply", "Rispondi"),
                Icons.Default.Reply,
                onClick = remember(ctx, m) {
                    {
                        ctx.sendEmail(
                            m.email,
                            "BrileZo — " + if (m.kind == "sponsor") tr("sponsorship", "sponsorizzazione") else tr("reply", "risposta"),
                        )
                    }
                },
            )
            // Only sponsor messages show this button, and it navigates to the sponsor route with
            // id=0.
            if (m.kind == "sponsor") OutlineButton(
                tr("Banner", "Banner"),
                Icons.Default.Add,
                onClick = remember(nav) { { nav.go("admin/sponsor?id=0") } },
            )
            IconButton(
                onClick = remember(scope, m, reload) {
                    {
                        // The delete runs in the caller's scope rather than one tied to this
                        // composable. reload is called only when action reports success, and
                        // nothing here handles a failure.
                        scope.launch {
                            action("/admin/messages/${m.id}/delete").onSuccess { reload() }
                        }
                    }
                },
            ) {
                Icon(Icons.Default.Delete, null, tint = C.red)
            }
        }
    }
}
