package com.brilezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Session
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.humanBytes
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var d by remember { mutableStateOf<MeData?>(null) }
    LaunchedEffect(Unit) {
        // Runs once while this screen stays in composition. A failed request is swallowed, so d
        // stays null and the loading spinner keeps showing.
        runCatching { d = Api.me() }
    }
    d?.let { d ->
        val u = Session.user ?: d.user
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            // Header profilo
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.name, u.avatarUrl, 64)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(u.name, style = MaterialTheme.typography.titleLarge)
                    Text(u.email, color = C.muted, fontSize = 12.sp)
                    Text(
                        tr(
                            "Member since ",
                            "Iscritto dal "
                        ) + u.createdAt.fmtDate(),
                        color = C.muted,
                        fontSize = 12.sp
                    )
                }
            }

            if (u.isAdmin) {
                Spacer(Modifier.height(10.dp))
                GradientButton(
                    tr("Admin panel", "Pannello admin"),
                    Icons.Default.Shield,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(nav) { { nav.navigate(Screen.Admin.route) } }
                )
            }

            // Gamification card
            Spacer(Modifier.height(14.dp))
            Panel(
                brush = Brush.linearGradient(listOf(Color(0x24FBBF24), Color(0x1FD946EF))),
                border = Color(0x59FBBF24)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⚡ ${d.level?.name ?: u.levelName}", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.weight(1f))
                    Text("${d.levelInfo?.level ?: u.level}", style = MaterialTheme.typography.headlineMedium, color = C.neon)
                }
                val lv = d.levelInfo
                // A null max is treated as the top level. A null levelInfo also falls into the
                // same branch and shows the maximum-level text.
                if (lv != null && lv.max != null) {
                    // The base is the highest threshold among levels at or below the current one,
                    // or 0 if there are none. Progress is measured from that base toward max.
                    val prev = (lv.levels.filter { it.level <= lv.level }.maxByOrNull { it.threshold }?.threshold) ?: 0
                    // This is clamped to at least 1 so the division below never divides by zero
                    // when max equals the base.
                    val span = (lv.max - prev).coerceAtLeast(1)
                    // Example: base 100, max 250, trustScore 175. That gives cur 75 over span 150,
                    // so the bar shows 0.5. A score below the base counts as 0.
                    val cur = (u.trustScore - prev).coerceAtLeast(0)
                    val nxt = lv.next
                    LinearProgressIndicator(progress = { cur.toFloat() / span }, Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)), color = C.green)
                    Text(
                        "→ ${nxt?.name ?: ""} (${nxt?.threshold ?: 0})",
                        color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp)
                    )
                } else {
                    Text(tr("Maximum level reached", "Livello massimo raggiunto"), color = C.neon, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(12.dp))
                Row {
                    StatBox(u.trustScore.toString(), "reputation", Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    StatBox(tr("${d.projects.size}/${d.poolFree}", "${d.projects.size}/${d.poolFree}"), "projects", Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    StatBox(tr("${d.badges.size}/${d.badges.size}", "${d.badges.size}/${d.badges.size}"), "badges", Modifier.weight(1f))
                }
            }

            // Quota spazio immagini
            Spacer(Modifier.height(12.dp))
            Panel(brush = Brush.linearGradient(listOf(Color(0x1F22D3EE), Color(0x1F8B5CF6)))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Storage, null, tint = C.cyan)
                    Spacer(Modifier.width(8.dp))
                    Text(tr("Storage", "Spazio"), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text("${u.usedBytes.humanBytes()} / ${u.quotaBytes.humanBytes()}", color = C.muted, fontSize = 12.sp)
                }
                // quotaPct is read as a 0..1 fraction. It turns red only above 0.9 and is not
                // clamped here.
                LinearProgressIndicator(
                    progress = { (d?.quotaPct ?: 0f).toFloat() },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
                    color = if ((d?.quotaPct ?: 0f) > 0.9f) C.red else C.cyan,
                    trackColor = C.panel2
                )
                Text(
                    tr("Upload app and files.", "Caricamento app e file."),
                    color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp)
                )
            }

            Spacer(Modifier.height(12.dp))
            // The lambda is remembered per nav so the same instance is passed on each
            // recomposition.
            Panel(onClick = remember(nav) { { nav.navigate(Screen.Gamification.route) } }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Star, null, tint = C.neon)
                    Spacer(Modifier.width(8.dp))
                    Text(u.trustScore.toString(), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ChevronRight, null, tint = C.muted)
                }
            }

            // Progetti dell'utente
            SectionTitle(tr("My projects", "I miei progetti"), Icons.Default.Layers,
                tr("+ Add", "+ Aggiungi")) { nav.navigate(Screen.Share.route) }

            // Spazio immagini
            val imgQuota = (if (u.quotaBytes > 0) u.usedBytes.toFloat() / u.quotaBytes else 0f)
            LinearProgressIndicator(
                progress = { imgQuota.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
                color = if (imgQuota > 0.9f) C.red else C.cyan,
                trackColor = C.panel2
            )
            Text(
                tr(
                    "Image space: ${u.usedBytes.humanBytes()} of ${u.quotaBytes.humanBytes()} used",
                    "Spazio immagini: ${u.usedBytes.humanBytes()} usati su ${u.quotaBytes.humanBytes()}"
                ),
                color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 6.dp)
            )

            if (d.projects.isEmpty()) {
                EmptyBox(Icons.Default.Upload, tr(
                    "You have not shared any project yet. Upload your school or personal project!",
                    "Non hai ancora condiviso progetti. Carica il tuo progetto scolastico o personale!"
                ))
            }
            d.projects.forEach { p ->
                Panel(modifier = Modifier.padding(bottom = 8.dp),
                    onClick = remember(nav, p) { { nav.navigate(Screen.ProjectDetail.go(p.id)) } }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.emoji, fontSize = 28.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "❤ ${p.likes}  •  ⬇ ${p.downloads}",
                                color = C.muted, fontSize = 11.sp
                            )
                        }
                        // Only the exact string "approved" shows green. Every other status,
                        // including unknown ones, is labelled "To review".
                        val approved = p.status == "approved"
                        Box(
                            Modifier.clip(RoundedCornerShape(50)).background(
                                if (approved) C.green.copy(alpha = 0.2f) else C.orange.copy(alpha = 0.2f)
                            ).padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(if (approved) tr("Approved", "Approvato") else tr("To review", "Da revisionare"),
                                color = if (approved) C.green else C.orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Storico punti
            SectionTitle(tr("Points history", "Storico punti"), Icons.Default.Star)
            if (d.history.isEmpty()) Text(tr(
                "No points yet: share your link to start!",
                "Ancora nessun punto: condividi il tuo link per iniziare!"
            ), color = C.muted)
            // At most the first 20 entries are shown, in the order the response lists them.
            d.history.take(20).forEach { t ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Positive deltas get an explicit "+", and negatives already carry their own
                    // "-". A zero delta shows as plain "0" and is coloured red.
                    Text((if (t.delta > 0) "+" else "") + t.delta,
                        color = if (t.delta > 0) C.green else C.red, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.width(52.dp))
                    Text(t.label, modifier = Modifier.weight(1f), fontSize = 13.sp)
                    Text(t.createdAt.fmtDate(), color = C.muted, fontSize = 11.sp)
                }
                HorizontalDivider(color = C.line)
            }

            // Altre voci
            SectionTitle(tr("More", "Altro"))
            MenuRow(Icons.Default.ConfirmationNumber, tr(
                "My tickets (" + d.openTickets + " open)",
                "I miei ticket (" + d.openTickets + " aperti)"
            )) { nav.navigate(Screen.MyTickets.route) }
            MenuRow(Icons.Default.Groups, tr(
                "Community and leaderboard",
                "Community e classifica"
            )) { nav.navigate(Screen.Community.route) }
            MenuRow(Icons.Default.Settings, tr("Settings", "Impostazioni")) { nav.navigate(Screen.Settings.route) }
            MenuRow(Icons.Default.Logout, tr("Logout", "Esci"), C.red) {
                scope.launch {
                    // The token is cleared before navigating, so the auth screen never opens with
                    // the old token still stored.
                    Prefs(ctx).clearToken()
                    // popUpTo(0) clears the whole back stack, so Back after logout cannot return
                    // to the profile or other signed-in screens.
                    nav.navigate(Screen.Auth.route) { popUpTo(0) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun MenuRow(icon: ImageVector, label: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // Color.Unspecified marks "no colour given". In that case the icon falls back to C.cyan and
    // the label to C.txt. Any other colour tints both.
    val tint = if (color == Color.Unspecified) C.cyan else color
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = if (color == Color.Unspecified) C.txt else color)
        Icon(Icons.Default.ChevronRight, null, tint = C.muted)
    }
    // The divider is emitted after each row, so the last menu entry also gets a line under it.
    HorizontalDivider(color = C.line)
}
