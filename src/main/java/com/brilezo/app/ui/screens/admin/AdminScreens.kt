package com.brilezo.app.ui.screens.admin

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.brilezo.app.data.PointTx
import com.brilezo.app.data.Project
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.Session
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.User
import com.brilezo.app.data.action
import com.brilezo.app.data.fetch
import com.brilezo.app.data.mapObjects
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.screens.MenuRow
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.humanBytes
import com.brilezo.app.util.toast
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows [content] only to admin users; everyone else gets an access-denied page.
 */
@Composable
internal fun AdminGuard(content: @Composable () -> Unit) {
    val nav = LocalNav.current
    val me = Session.user
    // A missing session user is treated like a non-admin, so signed-out visitors also get the
    // access-denied page instead of the content.
    if (me == null || !me.isAdmin) {
        Column(Modifier.fillMaxSize()) {
            // Back pops this screen, so a denied user returns to wherever they came from.
            TopBar(tr("Access denied", "Accesso negato"), { nav.popBackStack() })
            EmptyBox(Icons.Filled.Lock, tr("You do not have permission to view this page.", "Non hai i permessi per vedere questa pagina."))
        }
    } else content()
}

/**
 * The admin dashboard: GET /admin/dashboard shown by [AdminDashboard]. Every admin route is
 * entered from its menu, so each one also passes through the admin check above.
 */
@Composable
fun AdminHomeScreen() = AdminGuard { AdminComposables.adminDashboard() }

/** Menu row with a count badge on the right when [count] is positive. */
@Composable
internal fun AdminMenu(icon: ImageVector, text: String, count: Int, onClick: () -> Unit) {
    // The Box lets the badge sit on top of the row instead of after it.
    Box {
        MenuRow(icon, text, onClick = onClick)
        // Zero or a negative count hides the badge entirely.
        if (count > 0) Text(
            "$count",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 34.dp).clip(RoundedCornerShape(50)).background(C.magenta).padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun AdminProjectRow(p: Project, reload: () -> Unit) {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The project whose Reject was tapped; the reason dialog is open while it is set.
    val rejectFor = remember { mutableStateOf<Project?>(null) }
    // The note is never cleared, so reopening the dialog shows the last typed text.
    var note by remember { mutableStateOf("") }

    Panel(Modifier.padding(bottom = 10.dp), onClick = { nav.go("admin/project?id=${p.id}") }) {
        AdminProjectRowContent(p, scope, ctx, reload, rejectFor)
    }

    // Confirming launches the reject with the typed note, which may be empty, and closes the
    // dialog before the reply arrives. The request keeps running in the row's coroutine scope.
    rejectFor.value?.let { target ->
        AlertDialog(
            onDismissRequest = { rejectFor.value = null },
            confirmButton = {
                TextButton({ moderate(scope, target, ctx, reload, "reject", note); rejectFor.value = null }) { RejectButtonText() }
            },
            dismissButton = {
                TextButton({ rejectFor.value = null }) { CancelButtonText() }
            },
            title = { RejectProjectTitle() },
            text = {
                OutlinedTextField(note, { note = it })
            },
            containerColor = C.bg2
        )
    }
}

// Sends a moderation action for a project, toasts the server's reply and reloads on success.
private fun moderate(scope: CoroutineScope, p: Project, ctx: Context, reload: () -> Unit, act: String, note: String = ""): Job =
        scope.launch {
            // Reload runs only after a successful reply, and a failure with no message shows an
            // empty toast.
            action("/admin/projects/${p.id}/moderate", mapOf("action" to act, "note" to note))
                .onSuccess { ctx.toast(it.optString("message")); reload() }
                .onFailure { ctx.toast(it.message ?: "") }
        }

private fun onApproveClick(scope: CoroutineScope, p: Project, ctx: Context, reload: () -> Unit) = moderate(scope, p, ctx, reload, "approve")
private fun onHideClick(scope: CoroutineScope, p: Project, ctx: Context, reload: () -> Unit) = moderate(scope, p, ctx, reload, "hide")
// Both labels send the same "feature" action; the server flips the flag.
private fun onFeatureClick(scope: CoroutineScope, p: Project, ctx: Context, reload: () -> Unit) = moderate(scope, p, ctx, reload, "feature")
private fun onRejectClick(rejectFor: MutableState<Project?>, p: Project) { rejectFor.value = p }

@Composable
fun ColumnScope.AdminProjectRowContent(p: Project, scope: CoroutineScope, context: Context, reload: () -> Unit, rejectFor: MutableState<Project?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${p.title}${if (p.featured) " ⭐" else ""}", fontWeight = FontWeight.Bold)
            // A null owner falls back to authorName, so the third field is never the literal
            // "null".
            Text("${p.categoryLabel} · ${p.originLabel} · ${p.owner ?: p.authorName}", color = C.muted, fontSize = 12.sp)
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MiniStat(Icons.Default.Visibility, p.views); MiniStat(Icons.Default.Download, p.downloads); MiniStat(Icons.Default.Favorite, p.likes, C.pink)
            }
        }
        StatusChip(p.status, p.statusLabel)
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every status other than "published" offers Approve, and only "published" offers Hide, so
        // each row always shows exactly one of the two.
        if (p.status != "published") {
            SmallAction(tr("Approve", "Approva"), C.green) { onApproveClick(scope, p, context, reload) }
        } else {
            SmallAction(tr("Hide", "Nascondi"), C.muted) { onHideClick(scope, p, context, reload) }
        }
        // Reject appears only for "pending" rows. It receives rejectFor and the project, not scope
        // or reload, so this tap only opens the reason dialog and doesn't reload the list.
        if (p.status == "pending") SmallAction(tr("Reject", "Rifiuta"), C.red) { onRejectClick(rejectFor, p) }
        // The label follows the current featured flag, matching the star shown in the title.
        SmallAction(tr(if (p.featured) "Unfeature" else "Feature", if (p.featured) "Togli evidenza" else "In evidenza"), C.amber) { onFeatureClick(scope, p, context, reload) }
    }
}

/** Project moderation screen, only shown to admins. */
@Composable
fun AdminProjectsScreen() {
    AdminGuard { AdminProjectsContent() }
}

/** User management screen, only shown to admins. */
@Composable
fun AdminUsersScreen() {
    AdminGuard { AdminComposables.UsersScreen() }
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
private fun AdminProjectCard(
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
        colors = CardDefaults.cardColors(containerColor = C.panel),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, Color(0xFF30363D))
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(p.title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            // A missing author shows a dash. The AI-assisted suffix is appended only when the flag
            // is set.
            Text(
                tr("by ", "da ") + (p.owner ?: "—") +
                    " • " + fmtDate(p.createdAt) +
                    if (p.isAi) " • ${tr("AI-assisted", "AI-assisted")}" else "",
                color = Color.Gray, fontSize = 12.sp
            )
            // A null or blank description is skipped together with its spacer, so no empty gap is
            // left.
            p.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = Color(0xFFC9D1D9), fontSize = 13.sp)
            }
            // The refusal line appears only when a non-blank reason exists.
            p.adminNote?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text("${tr("Refused:", "Rifiutato:")} $it", color = C.red, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Approve, Hide and Feature act at once, with no confirmation step. Only Reject
                // asks first.
                SmallAction(tr("Approve", "Approva"), C.green) {
                    moderate(scope, p, context, onDone, "approve")
                }
                SmallAction(tr("Hide", "Nascondi"), Color(0xFF8B949E)) {
                    moderate(scope, p, context, onDone, "hide")
                }
                SmallAction(tr("Reject", "Rifiuta"), C.red) {
                    rejectDialog = true
                }
                // Both labels send the same "feature" action. Only the button text depends on
                // featured.
                SmallAction(
                    if (p.featured) tr("Unfeature", "Rimuovi featured") else tr("Feature", "Featured"),
                    C.amber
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
            containerColor = C.panel,
            title = { Text(tr("Reject project", "Rifiuta progetto"), color = Color.White) },
            text = {
                Field(
                    value = reason,
                    onValueChange = { reason = it },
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
                    Text(tr("Reject", "Rifiuta"), color = C.red)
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
        colors = CardDefaults.cardColors(containerColor = C.panel),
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

// Admin detail page of one user: account settings, points adjustment and history,
// projects and invited friends.
@Composable
private fun AdminUserDetail(ctx: Context, scope: CoroutineScope, id: Int, reload: () -> Unit, deltaState: MutableState<String>, reasonState: MutableState<String>, navController: NavHostController, json: JSONObject) {
        // The reload passed in refetches the user detail; it runs after every
        // save or points change, so the page shows what the server now holds.
        var reason by reasonState
        val pointsDelta by deltaState
            val u = User.from(json.getJSONObject("user"))
            // Keyed on u, so these edit buffers reset to the server values whenever a reload
            // yields a fresh User; unsaved edits are dropped at that moment.
            val roleState = remember(u) { mutableStateOf(u.role) }; var role by roleState
            val statusState = remember(u) { mutableStateOf(u.status) }; var status by statusState
            // Integer division truncates to whole MB, e.g. 1,572,864 bytes shows as "1" and any
            // quota under 1 MB shows as "0".
            val quotaState = remember(u) { mutableStateOf((u.quotaBytes / 1024 / 1024).toString()) }; val quotaMb by quotaState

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
                json.optJSONObject("referrer")?.let { ref ->
                    Text("${tr("Invited by ", "Invitato da ")}${ref.optString("name")}", color = C.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                }
                Text(
                    "${tr("Image space: ", "Spazio immagini: ")}${u.usedBytes.humanBytes()} / ${u.quotaBytes.humanBytes()}",
                    color = C.muted, fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                OutlineButton(tr("Write email", "Scrivi email"), Icons.Default.Email) { emailUser(ctx, u) }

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
                Field(quotaMb, { setQuotaMb(quotaState, it) }, tr("Image space (MB)", "Spazio immagini (MB)"),
                    keyboardType = KeyboardType.Number)
                GradientButton(tr("Save", "Salva"), Icons.Default.Check, Modifier.fillMaxWidth()) {
                    scope.launch {
                        // Role, status and quota are always sent together, so saving one field
                        // also resends the other two as currently edited.
                        // The quota goes as typed, in MB (quota_mb).
                        updateUserFields(id, roleState, statusState, quotaState, ctx, reload)
                    }
                }

                SectionTitle(tr("Points: ", "Punti: ") + u.points, Icons.Default.Star)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Field(pointsDelta, { setPointsDelta(deltaState, it) },
                        tr("Add / remove (e.g. 10 or -5)", "Aggiungi / togli (es. 10 o -5)"),
                        Modifier.weight(1f), keyboardType = KeyboardType.Number)
                }
                Field(reason, { reason = it }, tr("Reason", "Motivo"))
                OutlineButton(tr("Apply", "Applica"), Icons.Default.Check) {
                    // Rejects a non-integer, a zero delta and a blank reason before any request is
                    // made.
                    val d = pointsDelta.trim().toIntOrNull()
                    if (d == null || d == 0 || reason.isBlank()) {
                        ctx.toast(tr("Enter amount and reason", "Inserisci importo e motivo"))
                        return@OutlineButton
                    }
                    // The inputs are cleared only after a successful reply; on a failure they keep
                    // their text.
                    applyPointsAdjustment(ctx, scope, id, deltaState, reasonState, reload)
                }
                // Shows at most the first 30 entries in the order the response lists them.
                PointTx.list(json.optJSONArray("history")).take(30).forEach { t ->
                    val sign = if (t.delta > 0) "+" else ""
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        Text("$sign${t.delta}", Modifier.width(50.dp), fontWeight = FontWeight.Bold,
                            color = if (t.delta > 0) C.green else C.red)
                        Text(t.label, Modifier.weight(1f), fontSize = 13.sp)
                        Text(t.createdAt.fmtDate(), color = C.muted, fontSize = 11.sp)
                    }
                }

                val projects = Project.list(json.optJSONArray("projects"))
                // The projects and invited sections are omitted entirely when their lists are
                // empty.
                if (projects.isNotEmpty()) {
                    SectionTitle(tr("Projects", "Progetti"), Icons.Default.Layers)
                    projects.forEach { p ->
                        MenuRow(Icons.Default.Code, "${p.title} (${p.statusLabel})") {
                            openAdminProject(navController, p)
                        }
                    }
                }
                val invited = User.list(json.optJSONArray("invited"))
                if (invited.isNotEmpty()) {
                    SectionTitle("${tr("Invited friends", "Amici invitati")} (${invited.size})", Icons.Default.PersonAdd)
                    invited.forEach { iu ->
                        MenuRow(Icons.Default.Person, "${iu.name} · ${iu.createdAt.fmtDate()}") {
                            openAdminUser(navController, iu)
                        }
                    }
                }
                Spacer(Modifier.height(30.dp))
            }
}

@Composable
fun AdminUserScreenBody(id: Int) { val nav = LocalNav.current; val context = LocalContext.current; val scope = rememberCoroutineScope()
    // The user id is both the request path segment and the key passed to rememberLoad.
    val (load, reload) = rememberLoad(id) { fetchAdminUser(id) }
    // Held at screen level, outside LoadBox, so the typed points delta and reason survive reloads
    // of the loaded content; both start empty.
    val deltaState = remember { mutableStateOf("") }; val reasonState = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) { TopBar(tr("User","Utente"), { nav.popBackStack() }); LoadBox(load, reload) { json ->
        AdminUserDetail(context, scope, id, reload, deltaState, reasonState, nav, json)
    } }
}

private fun Context.openEmailComposer(user: User) {
    // Subject and body sit in the mailto query, so spaces, newlines, "&" and "?" must be
    // percent-encoded or the URI would split into the wrong parameters.
    val subject = Uri.encode("BrileZo - ${tr("information", "informazioni")}")
    val body = Uri.encode(
        "${tr("Hello", "Ciao")} ${user.name},\n\n" +
            tr(
                "This is an update on your BrileZo account.",
                "Questo è un aggiornamento sul tuo account BrileZo.",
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
            "BrileZo",
    )
    val uri = Uri.parse("mailto:${user.email}?subject=$subject&body=$body")
    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
    val intent = Intent(Intent.ACTION_SENDTO, uri)
    // startActivity throws when no app handles the intent; that case is turned into a toast
    // instead of a crash.
    runCatching { startActivity(intent) }
        .onFailure { toast(tr("No email app available", "Nessuna app email disponibile")) }
}

// Detail view of a single reward request: lets an admin change its status,
// leave a note, add a delivery link and optionally notify the user by email.
@Composable
fun AdminRewardDetail(
    scope: CoroutineScope,
    id: Int,
    context: Context,
    onDone: () -> Unit,
    controller: NavHostController,
    r: RewardRequest
) {
    // Keyed on r so the edit fields reset to the stored values whenever a different request is
    // shown. A null adminNote or deliveryUrl becomes an empty string so the text fields always
    // have a value.
    val statusState = remember(r) { mutableStateOf(r.status) }
    val adminNoteState = remember(r) { mutableStateOf(r.adminNote ?: "") }
    val deliveryState = remember(r) { mutableStateOf(r.deliveryUrl ?: "") }
    // Not keyed on r, so the email choice carries over when r changes. It starts checked.
    val notifyState = remember { mutableStateOf(true) }

    // Padding comes after verticalScroll, so the horizontal inset belongs to the scrolling
    // content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = r.title,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "${r.typeLabel} · ${r.pointsCost} ${tr("points", "punti")} · ${fmtDate(r.createdAt, true)}",
            color = C.Muted,
            fontSize = 12.sp
        )

        Spacer(Modifier.height(10.dp))

        Panel { RewardRequestDescription(r) }

        Spacer(Modifier.height(8.dp))
        Text(
            text = listOfNotNull(r.userName, r.userEmail, r.userPoints?.let { "${tr("balance ", "saldo ")}$it pt" }).joinToString(" · "),
            color = C.Muted,
            fontSize = 12.sp
        )

        val email = r.userEmail
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The Email button only appears when the request carries a user email. The User button
            // is always shown.
            if (email != null) {
                // Keyed on every captured value so the click never acts on an earlier request or
                // context.
                val emailClick = remember(context, email, r) { { emailRewardRequester(context, email, r) } }
                OutlineButton(
                    text = "Email",
                    icon = Icons.Default.Email,
                    onClick = emailClick
                )
            }
            val userClick = remember(r, controller) { { openRewardRequester(controller, r) } }
            OutlineButton(
                text = tr("User", "Utente"),
                icon = Icons.Default.Person,
                onClick = userClick
            )
        }

        SectionTitle(
            text = tr("Update", "Aggiorna")
        )
        // The first item of each pair is the stored status value and the second is the label
        // shown. The Dropdown selection is matched against these keys, so r.status should be one
        // of them.
        val statusOptions = listOf("pending" to tr("Pending", "In attesa"), "in_progress" to tr("In progress", "In lavorazione"), "completed" to tr("Completed", "Completata"), "rejected" to tr("Rejected", "Rifiutata"))
        // The remember keys match the state holders, so the callback is rebuilt only if a holder
        // is replaced, for example when r changes.
        val statusChange = remember(statusState) { { value: String -> onRewardStatusChange(statusState, value) } }
        Dropdown(
            label = tr("Status", "Stato"),
            options = statusOptions,
            selectedValue = readRewardStatus(statusState),
            onSelected = statusChange
        )

        val adminNoteChange = remember(adminNoteState) { { value: String -> onRewardNoteChange(adminNoteState, value) } }
        Field(
            label = tr("Message for the user", "Messaggio per l'utente"),
            value = readRewardNote(adminNoteState),
            onValueChange = adminNoteChange,
            singleLine = false,
            minLines = 4
        )

        val deliveryChange = remember(deliveryState) { { value: String -> onDeliveryUrlChange(deliveryState, value) } }
        Field(
            label = tr("Delivery link (GitHub, download...)", "Link di consegna (GitHub, download...)"),
            value = readDeliveryUrl(deliveryState),
            onValueChange = deliveryChange,
            keyboardType = KeyboardType.Uri
        )

        // No keys are needed because notifyState keeps the same holder for the life of this
        // composable.
        val notifyChange = remember { { value: Boolean -> onNotifyUserChange(notifyState, value) } }
        CheckRow(
            checked = readNotifyUser(notifyState),
            onCheckedChange = notifyChange,
            text = tr("Send email to the user", "Invia email all'utente")
        )

        // This screen only shows the refund notice. No points are changed here.
        InfoNote(
            text = tr("If you reject the request, the points are refunded automatically.", "Se rifiuti la richiesta, i punti vengono restituiti automaticamente.")
        )

        // The state holders are passed rather than their values, so the save action reads what is
        // current at click time. The remembered lambda does not go stale while the same holders
        // stay in use. notifyState is not a key, but its holder is never recreated.
        val saveClick = remember(scope, id, statusState, adminNoteState, deliveryState, context, onDone) { {
            submitRewardDecision(scope, id, statusState, adminNoteState, deliveryState, notifyState, context, onDone)
        } }
        GradientButton(
            text = tr("Save", "Salva"),
            icon = Icons.Default.Check,
            modifier = Modifier.fillMaxWidth(),
            onClick = saveClick
        )
        // Leaves room below Save when the column is scrolled to its end.
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
fun AdminSponsorFormContent(sponsorId: Int) {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val form = remember { mutableStateMapOf(
        "sponsor_type" to "company", "tier" to "supporter", "placement" to "home",
        "sort" to "0") }
    // New sponsors start active. For existing ones this is overwritten once the fetch succeeds.
    val active = remember { mutableStateOf(true) }
    val logoUri = remember { mutableStateOf<Uri?>(null) }
    val bannerUri = remember { mutableStateOf<Uri?>(null) }
    val existing = remember { mutableStateOf<Sponsor?>(null) }

    // The picker returns null when cancelled; that keeps any earlier pick.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { onLogoPicked(logoUri, it) }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { onBannerPicked(bannerUri, it) }

    // Keyed on `sponsorId`, so the form reloads if the id changes. 0 means a new sponsor and
    // nothing is fetched. If the fetch fails or the id is unknown, the defaults stay and
    // `existing` remains null.
    LaunchedEffect(sponsorId) {
        loadSponsorForm(sponsorId, form, existing, active)
    }

    Column(Modifier.fillMaxSize()) {
        // For an existing sponsor the title is empty until the fetch fills in the name.
        TopBar(if (sponsorId == 0) tr("New sponsor", "Nuovo sponsor") else (form["name"] ?: ""),
            onBack = { nav.popBackStack() }) {
            // Delete is offered only when editing an existing sponsor, never for id 0.
            if (sponsorId != 0) TextButton(onClick = {
                scope.launch { deleteSponsor(sponsorId, ctx, nav) }
            }) { Text(tr("Delete", "Elimina"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {

            Field(form["name"] ?: "", { form["name"] = it }, tr("Name *", "Nome *"))
            Field(form["url"] ?: "", { form["url"] = it }, tr("Sponsor website", "Sito dello sponsor"), keyboardType = KeyboardType.Uri)
            Field(form["tagline"] ?: "", { form["tagline"] = it }, tr("Tagline", "Slogan"))

            Dropdown(tr("Type", "Tipo"), listOf("company" to tr("Company", "Azienda"), "private" to tr("Private", "Privato"),
                "association" to tr("Association / School", "Associazione / Scuola"), "other" to tr("Other", "Altro")),
                form["sponsor_type"]!!, { form["sponsor_type"] = it })
            Dropdown(tr("Tier", "Livello"), listOf("gold" to "Gold", "silver" to "Silver", "bronze" to "Bronze", "supporter" to "Supporter"),
                form["tier"]!!, { form["tier"] = it })
            Dropdown(tr("Placement", "Posizione"), listOf("home" to tr("Home page strip", "Fascia home"),
                "sidebar" to tr("Project pages banner", "Banner pagine progetto"), "both" to tr("Both", "Entrambe")),
                form["placement"]!!, { form["placement"] = it })

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Field(form["starts_on"] ?: "", { form["starts_on"] = it }, tr("From (YYYY-MM-DD)", "Dal (AAAA-MM-GG)"), modifier = Modifier.weight(1f))
                Field(form["ends_on"] ?: "", { form["ends_on"] = it }, tr("To (YYYY-MM-DD)", "Al (AAAA-MM-GG)"), modifier = Modifier.weight(1f))
            }
            // A missing sort key shows as "0", matching the seeded default.
            Field(form["sort"] ?: "0", { form["sort"] = it }, tr("Order", "Ordine"), keyboardType = KeyboardType.Number)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlineButton(tr("Logo", "Logo"), Icons.Default.Image, Modifier.weight(1f)) { logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                OutlineButton(tr("Banner", "Banner"), Icons.Default.Image, Modifier.weight(1f)) { bannerPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            }
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                (logoUri.value ?: existing.value?.logoUrl)?.let {
                    AsyncImage(it, null, modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
                }
                (bannerUri.value ?: existing.value?.bannerUrl)?.let {
                    AsyncImage(it, null, modifier = Modifier.height(80.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
                }
            }
            CheckRow(active.value, { active.value = it }, tr("Active", "Attivo"))

            GradientButton(tr("Save sponsor", "Salva sponsor"), Icons.Default.Check,
                modifier = Modifier.fillMaxWidth()) {
                scope.launch {
                    // `toMap()` passes a copy, so edits made while the save is in flight don't
                    // change what is sent. A null Uri means no new image is picked.
                    saveSponsorForm(form, sponsorId, active, logoUri, bannerUri, ctx, nav)
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

// Helpers for the sponsor form screen (state readers and writers, field
// updaters, the image pickers, the top bar action and the save action) and
// the user and reward field setters.

private fun readLogoUri(state: MutableState<Uri?>): Uri? = state.value
private fun setLogoUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

// A cancelled pick keeps the current image.
private fun onLogoPicked(state: MutableState<Uri?>, uri: Uri?) {
            setLogoUri(state, uri ?: readLogoUri(state))
        }

private fun pickLogo(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
            // The picker shows images only; a cancelled pick comes back as a null Uri, which the
            // picked handler ignores.
            launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

private fun readBannerUri(state: MutableState<Uri?>): Uri? = state.value
private fun setBannerUri(state: MutableState<Uri?>, uri: Uri?) { state.value = uri }

// A cancelled pick keeps the current image.
private fun onBannerPicked(state: MutableState<Uri?>, uri: Uri?) {
            setBannerUri(state, uri ?: readBannerUri(state))
        }

private fun pickBanner(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
            launcher.launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

private fun readSponsorActive(state: MutableState<Boolean>): Boolean = state.value
private fun setSponsorActive(state: MutableState<Boolean>, active: Boolean) { state.value = active }

private fun onSponsorActiveChanged(state: MutableState<Boolean>, active: Boolean) {
            setSponsorActive(state, active)
        }

private fun popBack(controller: NavHostController) {
            // popBackStack returns false and stays put when nothing can be popped.
            controller.popBackStack()
        }

// Top bar actions of the sponsor form; only shown when editing an existing sponsor.
@Composable
private fun RowScope.SponsorFormActions(
    id: Int,
    scope: CoroutineScope,
    controller: NavHostController,
    onAction: suspend (Int, NavHostController) -> Unit,
) {
    if (id != 0) {
        // The suspend action runs in the screen's scope, so the click handler returns at once, and
        // leaving the screen cancels the action.
        IconButton(onClick = { scope.launch { onAction(id, controller) } }) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}

private fun readSponsor(state: MutableState<Sponsor?>): Sponsor? = state.value
private fun setSponsor(state: MutableState<Sponsor?>, value: Sponsor?) { state.value = value }

/**
 * Writing to the snapshot map makes any composable that reads this key recompose. Each setter owns
 * one fixed key, which must stay in step with whatever reads the form.
 */
private fun putName(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["name"] = v
        }
    }

private fun putUrl(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["url"] = v
        }
    }

private fun putTagline(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["tagline"] = v
        }
    }

private fun putSponsorType(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["sponsor_type"] = v
        }
    }

private fun putTier(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["tier"] = v
        }
    }

private fun putPlacement(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["placement"] = v
        }
    }

private fun putStartsOn(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["starts_on"] = v
        }
    }

private fun putEndsOn(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            this["ends_on"] = v
        }
    }

private fun putSort(state: SnapshotStateMap<String, String>, v: String) {
        state.apply {
            // Only digit characters survive, so "12a-3" becomes "123" and "-5" becomes "5"; a sort
            // value can never be negative, and input with no digits stores an empty string.
            this["sort"] = v.filter { it.isDigit() }
        }
    }

// Runs the sponsor form's save action in the screen's coroutine scope.
private fun launchSave(
    scope: CoroutineScope,
    form: SnapshotStateMap<String, String>,
    id: Int,
    saving: MutableState<Boolean>,
    logoUri: MutableState<Uri?>,
    context: Context,
    bannerUri: MutableState<Uri?>,
    controller: NavHostController,
    save: suspend (SnapshotStateMap<String, String>, Int, MutableState<Boolean>, MutableState<Uri?>, Context, MutableState<Uri?>, NavHostController) -> Unit,
) {
            // The states themselves are handed over, not their values, so save can flip the saving
            // flag and read whichever images are picked when it runs. The call returns at once,
            // and leaving the scope cancels the save.
            scope.launch { save(form, id, saving, logoUri, context, bannerUri, controller) }
        }

private fun setRejectNote(state: MutableState<String>, value: String) {
            state.value = value
        }

private fun setRoleField(state: MutableState<String>, value: String) {
            state.value = value
        }

private fun setStatusField(state: MutableState<String>, value: String) {
            state.value = value
        }

private fun setQuotaField(state: MutableState<String>, value: String) {
            state.value = value
        }

private fun setDeltaField(state: MutableState<String>, value: String) {
            state.value = value
        }

private fun setReasonField(state: MutableState<String>, value: String) {
            state.value = value
        }

internal fun setRewardStatus(state: MutableState<String>, value: String) {
            state.value = value
        }

internal fun setRewardNote(state: MutableState<String>, value: String) {
            state.value = value
        }

internal fun setDeliveryUrl(state: MutableState<String>, value: String) {
            state.value = value
        }

/*
 * Renders parts of the admin overview: a labelled statistic with an optional hint, and a bar chart
 * of daily visits read from a stats JSON object. The chart takes the "pv" int of each object in
 * the "visits" array, scales every bar against the largest value and draws them on a Canvas.
 * Helpers send the nav controller to admin routes, and small composables give the text for
 * the reject dialog and its buttons.
 */

// The stat block and visits chart of the admin overview, the bar drawing,
// the overview's navigation helpers, and the labels of the reject and
// cancel controls.

@Composable
internal fun ColumnScope.StatBlock(label: String, value: String, hint: String) {
    Text(label, color = C.muted, fontSize = 11.sp)
    Text(value, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    // The hint is drawn only when it has non-whitespace text, so an empty hint leaves no blank
    // line.
    if (hint.isNotBlank()) Text(hint, color = C.muted, fontSize = 11.sp)
}

@Composable
internal fun ColumnScope.VisitsChart(stats: JSONObject) {
    Text(tr("Visits in the last 30 days", "Visite ultimi 30 giorni"), fontWeight = FontWeight.Bold)
    // A visit object without "pv" counts as 0 through optInt.
    val pvs = stats.optJSONArray("visits").mapObjects { it.optInt("pv") }
    // The max is at least 1, so the scaling below never divides by zero. For pv values 2, 5 and 10
    // the max is 10, and a list that is empty or all zeros gives 1.
    val max = pvs.maxOrNull()?.coerceAtLeast(1) ?: 1
    Spacer(Modifier.height(10.dp))
    // The lambda is keyed on pvs and max, so it is rebuilt only when the data changes.
    val draw: DrawScope.() -> Unit = remember(pvs, max) {
        {
            // Each bar gets an equal slice of the width, and coerceAtLeast keeps an empty list
            // from dividing by zero; nothing is then drawn.
            val w = size.width / pvs.size.coerceAtLeast(1)
            pvs.forEachIndexed { i, v ->
                val h = (v.toFloat() / max * size.height).coerceAtLeast(3f)
                // Bars are anchored to the bottom, inset 1.5px on each side. A height floor of 3px
                // keeps zero days visible, and a value of 5 against a max of 10 fills half the
                // canvas height.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(C.cyan, C.indigo)),
                    topLeft = Offset(i * w + 1.5f, size.height - h),
                    size = Size(w - 3f, h),
                    cornerRadius = CornerRadius(4f)
                )
            }
        }
    }
    Canvas(modifier = Modifier.fillMaxWidth().height(120.dp), onDraw = draw)
}

internal fun openProjects(nav: NavHostController) = nav.go("admin/projects")
internal fun openUsers(nav: NavHostController) = nav.go("admin/users")
internal fun openRewards(nav: NavHostController) = nav.go("admin/rewards")
internal fun openTickets(nav: NavHostController) = nav.go("admin/tickets")
internal fun openMessages(nav: NavHostController) = nav.go("admin/messages")
internal fun openSponsors(nav: NavHostController) = nav.go("admin/sponsors")
/**
 * Id 0 opens the project route for a new project.
 */
internal fun openNewProject(nav: NavHostController) = nav.go("admin/project?id=0")

@Composable private fun RejectProjectTitle() = Text(tr("Reject project", "Rifiuta progetto"))
/**
 * Only the reject label is coloured red, setting it apart from cancel.
 */
@Composable private fun RowScope.RejectButtonText() = Text(tr("Reject", "Rifiuta"), color = C.red)
@Composable private fun RowScope.CancelButtonText() = Text(tr("Cancel", "Annulla"))

/*
 * Renders the admin user list as tappable panels, one per user in list order, and reads the points
 * highlight threshold from the shared Session config.
 */

// One panel per user: avatar, name and contact lines, and points and status on the right.
// Tapping a panel opens that user's admin detail page.
@Composable
internal fun UserList(nav: NavHostController, users: List<User>) {
    // An empty list renders nothing; every user is composed at once rather than lazily, and each
    // panel's route is built from that user's id.
    users.forEach { u ->
        Panel(Modifier.padding(bottom = 8.dp), onClick = { nav.go("admin/user/${u.id}") }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.name, u.avatarUrl, 38)
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives this column the width left over, so the right-hand points column
                // keeps its natural size beside long names or emails.
                Column(Modifier.weight(1f)) {
                    // The admin suffix is a fixed string not passed through tr, so it shows the
                    // same in both languages.
                    Text(u.name + if (u.isAdmin) " · Admin" else "", fontWeight = FontWeight.Bold)
                    Text("${u.email} · ${u.referralCode}", color = C.muted, fontSize = 11.5.sp)
                    Text(
                        tr("${u.projectsCount} projects · ${u.invited} invited", "${u.projectsCount} progetti · ${u.invited} invitati"),
                        color = C.muted,
                        fontSize = 11.5.sp
                    )
                }
                // With a threshold of 100, a user at 100 points shows in amber and one at 99 in
                // the normal text colour.
                Column(horizontalAlignment = Alignment.End) {
                    // Points at or above the configured threshold are highlighted
                    Text(
                        "${u.points} pt",
                        color = if (u.points >= Session.config.threshold) C.amber else C.text,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Only the exact status "banned" adds the chip; any other status shows nothing
                    // here.
                    if (u.status == "banned") StatusChip("banned", tr("Suspended", "Sospeso"))
                }
            }
        }
    }
}

/*
 * Admin reward-request UI: a private row composable lays out one RewardRequest's fields and
 * status, and a helper sends the navigator to that request's admin detail route, keyed by its id.
 */

// One reward request row: id and title, requester, type and date, with the status chip on the right.
@Composable private fun RewardRequestItem(request: RewardRequest) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the text column fill whatever width the chip leaves, which keeps the
        // chip pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text("#${request.id} ${request.title}", fontWeight = FontWeight.Bold)
            Text(listOfNotNull(request.userName, request.typeLabel, request.createdAt.fmtDate()).joinToString(" · "), color = C.muted, fontSize = 12.sp)
        }
        StatusChip(request.status, request.statusLabel)
    }
}

/**
 * The route carries only the id, so id 42 becomes "admin/reward/42".
 */
private fun openRewardRequest(nav: NavHostController, request: RewardRequest) = nav.go("admin/reward/${request.id}")

// Admin list of reward requests (software and manuals), in the order the server sends them;
// tapping a row opens its detail.
@Composable
internal fun AdminRewards() {
    val nav = LocalNav.current
    val (load, reload) = rememberLoad(Unit) {
        fetch("/admin/rewards").map { RewardRequest.list(it.optJSONArray("requests")) }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Software requests", "Richieste software"), { nav.popBackStack() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            LoadBox(load, reload) { list ->
                if (list.isEmpty()) EmptyBox(Icons.Default.Inbox, tr("No requests.", "Nessuna richiesta."))
                list.forEach { r ->
                    Panel(Modifier.padding(bottom = 8.dp), onClick = { openRewardRequest(nav, r) }) { RewardRequestItem(r) }
                }
            }
        }
    }
}
