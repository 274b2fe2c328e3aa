package com.brilezo.app.ui.screens.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.PointTx
import com.brilezo.app.data.Project
import com.brilezo.app.data.User
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.screens.MenuRow
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.humanBytes
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

// Admin detail page of one user: account settings, points adjustment and history,
// projects and invited friends.
@Composable
fun AdminUserScreen(navController: NavHostController, id: Int, initialName: String = "") = ScreenScaffold(navController, initialName.ifBlank { tr("User", "Utente") }) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Incrementing tick makes Loadable refetch the user detail; reload() does this after every
        // save or points change, so the page shows what the server now holds.
        var tick by remember { mutableIntStateOf(0) }
        var reason by remember { mutableStateOf("") }
        var pointsDelta by remember { mutableStateOf("") }
        Loadable({ (api.adminUserDetail(id).json()) }, tick) { j ->
            val u = User.from(j.getJSONObject("user"))
            // Keyed on u, so these edit buffers reset to the server values whenever a reload
            // yields a fresh User; unsaved edits are dropped at that moment.
            var role by remember(u) { mutableStateOf(u.role) }
            var status by remember(u) { mutableStateOf(u.status) }
            // Integer division truncates to whole MB, e.g. 1,572,864 bytes shows as "1" and any
            // quota under 1 MB shows as "0".
            var quotaMb by remember(u) { mutableStateOf((u.quotaBytes / 1024 / 1024).toString()) }
            val reload: () -> Unit = { tick++ }

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(u.name, u.avatarUrl, 56)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(u.name, style = MaterialTheme.typography.titleLarge)
                        Text(u.email, color = C.blue, fontSize = 13.sp)
                        Text(
                            "${tr("Code ", "Codice ")}${u.referralCode} · ${tr("since ", "dal ")}${u.createdAt.fmtDate()}",
                            color = C.muted, fontSize = 12.sp,
                        )
                    }
                }
                // The referrer line appears only when the response has a "referrer" object.
                j.optJSONObject("referrer")?.let { ref ->
                    Text("${tr("Invited by ", "Invitato da ")}${ref.optString("name")}", color = C.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
                Text(
                    "${tr("Image space: ", "Spazio immagini: ")}${u.usedBytes.humanBytes()} / ${u.quotaBytes.humanBytes()}",
                    color = C.muted, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                OutlineButton(tr("Write email", "Scrivi email"), Icons.Default.Email) { ctx.openEmailComposer(u) }

                SectionTitle(tr("Account", "Account"), Icons.Default.ManageAccounts)
                Dropdown(
                    tr("Role", "Ruolo"),
                    listOf("user" to tr("User", "Utente"), "admin" to "Admin"),
                    role, { role = it },
                )
                Dropdown(
                    tr("Status", "Stato"),
                    listOf("active" to tr("Active", "Attivo"), "banned" to tr("Suspended", "Sospeso")),
                    status, { status = it },
                )
                Field(quotaMb, { quotaMb = it }, tr("Image space (MB)", "Spazio immagini (MB)"),
                    keyboard = KeyboardType.Number)
                GradientButton(tr("Save", "Salva"), Icons.Default.Check, Modifier.fillMaxWidth()) {
                    // Blank or non-numeric input becomes 0 bytes here; e.g. "250" gives 250 × 1024
                    // × 1024 = 262,144,000 bytes.
                    val qb = (quotaMb.trim().toLongOrNull() ?: 0L) * 1024 * 1024
                    scope.launch {
                        // Role, status and quota are always sent together, so saving one field
                        // also resends the other two as currently edited.
                        api.updateUser(id, role, status, qb)
                        ctx.toast(ctx.tr("Saved", "Salvato"))
                        reload()
                    }
                }

                SectionTitle(tr("Points: ", "Punti: ") + u.points, Icons.Default.Star)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Field(pointsDelta, { pointsDelta = it },
                        tr("Add / remove (e.g. 10 or -5)", "Aggiungi / togli (es. 10 o -5)"),
                        Modifier.weight(1f), keyboard = KeyboardType.Number)
                }
                Field(reason, { reason = it }, tr("Reason", "Motivo"))
                OutlineButton(tr("Apply", "Applica"), Icons.Default.Check) {
                    // Rejects a non-integer, a zero delta and a blank reason before any request is
                    // made.
                    val d = pointsDelta.trim().toIntOrNull()
                    if (d == null || d == 0 || reason.isBlank()) {
                        ctx.toast(ctx.tr("Enter amount and reason", "Inserisci importo e motivo"))
                        return@OutlineButton
                    }
                    scope.launch {
                        api.adjustPoints(id, d, reason.trim())
                        // The inputs are cleared only after adjustPoints returns; if it throws,
                        // they keep their text.
                        pointsDelta = ""; reason = ""
                        ctx.toast(ctx.tr("Points updated", "Punti aggiornati"))
                        reload()
                    }
                }
                // Shows at most the first 30 entries in the order the response lists them.
                PointTx.list(j.optJSONArray("history")).take(30).forEach { t ->
                    val sign = if (t.delta > 0) "+" else ""
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        Text("$sign${t.delta}", Modifier.width(50.dp), fontWeight = FontWeight.Bold,
                            color = if (t.delta > 0) C.green else C.red)
                        Text(t.label, Modifier.weight(1f), fontSize = 13.sp)
                        Text(t.createdAt.fmtDate(), color = C.muted, fontSize = 11.sp)
                    }
                }

                val projects = Project.list(j.optJSONArray("projects"))
                // The projects and invited sections are omitted entirely when their lists are
                // empty.
                if (projects.isNotEmpty()) {
                    SectionTitle(tr("Projects", "Progetti"), Icons.Default.Layers)
                    projects.forEach { p ->
                        MenuRow(Icons.Default.Code, "${p.title} (${p.statusLabel})") {
                            navController.navigate("projects/detail/${p.id}")
                        }
                    }
                }
                val invited = User.list(j.optJSONArray("invited"))
                if (invited.isNotEmpty()) {
                    SectionTitle("${tr("Invited friends", "Amici invitati")} (${invited.size})", Icons.Default.PersonAdd)
                    invited.forEach { iu ->
                        MenuRow(Icons.Default.Person, "${iu.name} · ${iu.createdAt.fmtDate()}") {
                            // The name is its own path segment, so it is encoded to keep
                            // characters like "/" or spaces from breaking the route, e.g. "A/B"
                            // becomes "A%2FB".
                            navController.navigate("admin/users/${iu.id}/${Uri.encode(iu.name)}")
                        }
                    }
                }
                Spacer(Modifier.height(30.dp))
            }
        }
    }

private fun Context.openEmailComposer(user: User) {
    // Subject and body sit in the mailto query, so spaces, newlines, "&" and "?" must be
    // percent-encoded or the URI would split into the wrong parameters.
    val subject = Uri.encode("AI Forge - AI Forge - ${tr("information", "informazioni")}")
    val body = Uri.encode(
        "${tr("Hello", "Ciao")} ${user.name},\n\n" +
            tr(
                "This is an update on your AI Forge account.",
                "Questo è un aggiornamento sul tuo account AI Forge.",
            ) + "\n\n" +
            tr(
                "Current account status:",
                "Stato corrente dell'account:",
            ) + "\n" +
            "${tr("Role", "Ruolo")}: ${user.role}\n" +
            "${tr("Account status", "Stato account")}: ${user.status}\n" +
            "${tr("Points", "Punti")}: ${user.points}\n" +
            "${tr("Image space", "Spazio immagini")}: ${user.usedBytes.humanBytes()} / ${user.quotaBytes.humanBytes()}\n\n" +
            "Note:\n\n\n" +
            "AI Forge",
    )
    val uri = Uri.parse("mailto:${user.email}?subject=$subject&body=$body")
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
    val intent = Intent(Intent.ACTION_SENDTO, uri)
    // startActivity throws when no app handles the intent; that case is turned into a toast
    // instead of a crash.
    runCatching { startActivity(intent) }
        .onFailure { toast(tr("No email app available", "Nessuna app email disponibile")) }
}
