/*
 * Compose screens for a signed-in user's own area: a profile dashboard, settings, a form to upload
 * or edit a project, the software and manual reward requests, and an invite QR screen.
 * ProfileScreen and RewardsScreen both get their data from rememberMe, which loads GET /me, copies
 * the returned user into Session.user and hands a MeData to LoadBox. Form values live in
 * remembered MutableState objects or snapshot maps owned by each screen. Click helpers receive
 * these state objects, launch the work in the screen's coroutine scope, and read or write the same
 * objects. Navigation uses string routes, and labels are built with tr, English first and Italian
 * second.
 */
package com.brilezo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.brilezo.app.data.AppConfig
import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.Session
import com.brilezo.app.data.User
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.LocalShare
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.BrandLogo
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.ErrorBox
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.Load
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.PointsBar
import com.brilezo.app.ui.components.QrCode
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.StatTile
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.L10n
import com.brilezo.app.util.copyText
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.humanBytes
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Profile dashboard. It shows the header, an admin entry, a points card, share and invite panels,
 * the user's projects with the image quota bar, recent points entries and a menu of other screens.
 * The top bar sits outside LoadBox, so its settings button still works while /me loads or after it
 * fails.
 */
@Composable
fun ProfileScreen() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val share = LocalShare.current
    // rememberCoroutineScope gives a scope tied to this composition. Coroutines launched from it,
    // such as logout, are cancelled if ProfileScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // GET /me: a spinner while it loads, the server's error with a retry if it fails.
    val (me, retry) = rememberMe()
    // The outer Column stacks the fixed top bar above whatever LoadBox shows: the spinner, the
    // error with retry, or the loaded content.
    Column(Modifier.fillMaxSize()) {
    // The settings icon opens the same "settings" route as the Settings row near the bottom of the
    // menu.
    TopBar(tr("Profile", "Profilo")) { IconButton({ openSettings(nav) }, content = ProfileScreenSlots.settingsIcon) }
    LoadBox(me, retry) { d ->
        val u = Session.user ?: d.user
        // The content is a plain scrolling Column, not a lazy list. Every project panel and up to
        // 20 history rows are composed at once.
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

            // The admin button appears only for admins. remember(nav) keeps one lambda instance
            // while nav is unchanged, so GradientButton receives the same onClick on each
            // recomposition.
            if (u.isAdmin) {
                Spacer(Modifier.height(10.dp))
                GradientButton(
                    tr("Admin panel", "Pannello admin"),
                    Icons.Default.Shield,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(nav) { { adminClick(nav) } }
                )
            }

            // Points card
            Spacer(Modifier.height(14.dp))
            // This is the ColumnScope pointsPanel that takes a User and MeData. It is a different
            // function from the private top-level pointsPanel used by the reward screen, which has
            // other parameters.
            Panel(
                brush = Brush.linearGradient(listOf(Color(0x24FBBF24), Color(0x1FD946EF))),
                border = Color(0x59FBBF24)
            ) {
                // The user passed in is the session-preferred one chosen above, so the points
                // number matches the header.
                pointsPanel(u, d, nav)
            }

            // Share card and invite QR
            Spacer(Modifier.height(12.dp))
            // The panel gets the Android context for copying the link to the clipboard and the
            // LocalShare callback for the share sheet.
            Panel { sharePanel(d, u, ctx, share) }
            Spacer(Modifier.height(12.dp))
            // The whole invite panel is clickable and opens the "join" route, where JoinScreen
            // shows the same kind of QR at a larger size.
            Panel(onClick = remember(nav) { { joinClick(nav) } }) { InviteQrPanel(u) }

            // Progetti dell'utente
            SectionTitle(tr("My projects", "I miei progetti"), Icons.Default.Layers,
                tr("+ Add", "+ Aggiungi")) { openNewProjectForm(nav) }

            // Spazio immagini
            val imgQuota = (if (u.quotaBytes > 0) u.usedBytes.toFloat() / u.quotaBytes else 0f)
            // imgQuota is usedBytes / quotaBytes, or 0 when the quota is 0 or less, which avoids
            // dividing by zero. For example, 46 MB of 50 MB gives 0.92, which is above 0.9, so the
            // bar turns red; 45 of 50 gives exactly 0.9 and stays cyan. Usage above the quota
            // gives a ratio over 1: coerceProgress clamps the bar to full, while the colour test
            // still sees the raw value.
            LinearProgressIndicator(
                progress = { coerceProgress(imgQuota) },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
                color = if (imgQuota > 0.9f) C.red else C.cyan,
                trackColor = C.panel2
            )
            // Both sizes go through humanBytes, so the line reads in readable units rather than
            // raw byte counts.
            Text(
                tr(
                    "Image space: ${u.usedBytes.humanBytes()} of ${u.quotaBytes.humanBytes()} used",
                    "Spazio immagini: ${u.usedBytes.humanBytes()} usati su ${u.quotaBytes.humanBytes()}"
                ),
                color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 6.dp)
            )

            // With no projects only the empty box shows, and the forEach below draws nothing. The
            // "+ Add" action in the section title above still opens the new-project form.
            if (d.projects.isEmpty()) {
                EmptyBox(Icons.Default.Upload, tr(
                    "You have not shared any project yet. Upload your school or personal project!",
                    "Non hai ancora condiviso progetti. Carica il tuo progetto scolastico o personale!"
                ))
            }
            // Each project becomes a clickable panel that opens the form for that project. The
            // remember key includes p, so each row keeps a lambda bound to its own project.
            d.projects.forEach { p ->
                Panel(modifier = Modifier.padding(bottom = 8.dp),
                    onClick = remember(nav, p) { { openProject(nav, p) } }) {
                    // The entry is a ColumnScope extension, so it lays out inside the Panel's
                    // column.
                    ProfileProjectEntry(p)
                }
            }

            // Storico punti
            SectionTitle(tr("Points history", "Storico punti"), Icons.Default.Star)
            // The empty-history hint replaces the list only when there are no entries at all.
            if (d.history.isEmpty()) Text(tr(
                "No points yet: share your link to start!",
                "Ancora nessun punto: condividi il tuo link per iniziare!"
            ), color = C.muted)
            // take(20) keeps the first 20 entries in the order the server sent them. For example,
            // 35 entries show 20 rows and 5 entries show all 5. A divider follows each row, the
            // last one included.
            d.history.take(20).forEach { t ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Positive deltas get an explicit "+", and negatives already carry their own
                    // "-". A zero delta shows as plain "0" in the muted colour.
                    Text((if (t.delta > 0) "+" else "") + t.delta,
                        color = if (t.delta > 0) C.green else if (t.delta < 0) C.red else C.muted, fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.width(52.dp))
                    // weight(1f) lets the label take the space left between the fixed 52dp delta
                    // column and the date.
                    Text(t.label, modifier = Modifier.weight(1f), fontSize = 13.sp)
                    Text(t.createdAt.fmtDate(), color = C.muted, fontSize = 11.sp)
                }
                // A divider follows each history row, the last one included.
                HorizontalDivider(color = C.line)
            }

            // Altre voci
            SectionTitle(tr("More", "Altro"))
            // The open-ticket count from MeData is put into the label as text, so 2 gives "My
            // tickets (2 open)".
            ProfileMenuRow(Icons.Default.ConfirmationNumber, tr(
                "My tickets (" + d.openTickets + " open)",
                "I miei ticket (" + d.openTickets + " aperti)"
            )) { openTickets(nav) }
            // Opens the "community" route through openCommunity.
            ProfileMenuRow(Icons.Default.Groups, tr(
                "Community and leaderboard",
                "Community e classifica"
            )) { openCommunity(nav) }
            // This row and the top-bar icon both call openSettings.
            ProfileMenuRow(Icons.Default.Settings, tr("Settings", "Impostazioni")) { openSettings(nav) }
            // Logout ends the session on the server and locally, then opens a fresh home.
            ProfileMenuRow(Icons.Default.Logout, tr("Logout", "Esci"), C.red) { launchLogout(scope, ctx, nav) }
            Spacer(Modifier.height(24.dp))
        }
    }
    }
}

/**
 * Menu row used by ProfileScreen: icon, label, chevron, then a divider. clickable comes after
 * padding in the modifier chain, so the 12dp vertical padding lies outside the touch area. The
 * trailing chevron always stays muted whatever colour is passed.
 */
@Composable
private fun ProfileMenuRow(icon: ImageVector, label: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    // Color.Unspecified marks "no colour given". In that case the icon falls back to C.cyan and
    // the label to C.text. Any other colour tints both.
    val tint = if (color == Color.Unspecified) C.cyan else color
    // fillMaxWidth lets the label's weight(1f) push the chevron to the far end.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so screen readers rely on the label text.
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = if (color == Color.Unspecified) C.text else color)
        Icon(Icons.Default.ChevronRight, null, tint = C.muted)
    }
    // The divider is drawn after the Row, outside the clickable area, under every menu row.
    HorizontalDivider(color = C.line)
}

/** The signed-in user's dashboard data (GET /me) and its reload; the fresh user also replaces Session.user, which the screens show first. */
@Composable
fun rememberMe(): Pair<Load<MeData>, () -> Unit> {
    // The context is captured during composition and used later inside the load lambda, to persist
    // the refreshed user through Session.updateUser.
    val ctx = LocalContext.current
    // The key Unit means recomposition never restarts the load, and only the returned retry runs
    // it again. onSuccess runs before map, so the session is updated from the raw JSON before
    // MeData.from builds the screen data. A reply without a "user" object leaves the session as it
    // was. A failed fetch skips both steps and reaches LoadBox as a failure.
    return rememberLoad(Unit) { fetch("/me").onSuccess { json -> json.optJSONObject("user")?.let { Session.updateUser(ctx, it) } }.map(MeData::from) }
}

// Click handlers and the points and sharing panels of the profile screen.

fun adminClick(nav: NavHostController) {
    // Navigates to the "admin" route through the app's go extension on the nav controller.
    nav.go("admin")
}

/**
 * Points card body for the profile. The large number comes from the user passed in, and the target
 * from MeData.threshold. For example, with threshold 500 and 320 points it reads "180 points
 * left". At 500 or more it switches to the goal-reached line, so the subtraction is only shown
 * when it is positive.
 */
@Composable
private fun ColumnScope.pointsPanel(user: User, data: MeData, nav: NavHostController) {
    Text(tr("Your points", "I tuoi punti"), color = C.muted, fontSize = 12.sp)
    Text("${user.points}", color = Color(0xFFFDE68A), fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
    // PointsBar gets the same two values, so the bar and the text below it agree.
    PointsBar(user.points, data.threshold)
    Spacer(Modifier.height(6.dp))
    Text(
        if (user.points >= data.threshold) tr("Goal reached! You can request your free software.", "Obiettivo raggiunto! Puoi richiedere il tuo software gratuito.")
        else tr("${data.threshold - user.points} points left to request a free software", "Mancano ${data.threshold - user.points} punti per richiedere un software gratuito"),
        color = C.muted, fontSize = 12.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The two buttons open the "rewards" and "manuals" routes directly through nav.go.
    GradientButton(tr("Free software reward", "Premio software gratuito"), Icons.Default.CardGiftcard, onClick = { nav.go("rewards") })
    Spacer(Modifier.height(8.dp))
    OutlineButton(tr("Free manuals (1 like + 1 share)", "Manuali gratis (1 mi piace + 1 condivisione)"), Icons.Default.MenuBook, onClick = { nav.go("manuals") })
}

/**
 * Share card. The earning rules (visitPts, referralPts) come from Session.config, while the daily
 * cap and counters come from MeData. For example, visitsToday 3 and visitCap 10 make the last tile
 * read "3/10".
 */
@Composable
private fun ColumnScope.sharePanel(data: MeData, user: User, context: Context, onShare: (ShareTarget) -> Unit) {
    Text(tr("Share your link and earn points", "Condividi il tuo link e guadagna punti"), style = MaterialTheme.typography.titleMedium)
    // Both the rule values and the cap are put into the sentence. A change to the server config or
    // the /me reply therefore changes this text without code changes.
    Text(
        tr("Each new person who opens it is worth ${Session.config.visitPts} point (max ${data.visitCap} per day), each friend who signs up ${Session.config.referralPts} points.", "Ogni persona nuova che lo apre vale ${Session.config.visitPts} punto (max ${data.visitCap} al giorno), ogni amico che si iscrive ${Session.config.referralPts} punti."),
        color = C.muted, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 6.dp),
    )
    // clip comes before background, so the dark background gets the rounded corners. The padding
    // after it keeps the text inset inside that box.
    Text(user.shareLink, color = C.cyan, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
        .background(Color(0x99050918)).padding(10.dp).fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Copy and Share use the same user.shareLink shown above, so the copied, shared and
        // displayed links are always the same string.
        OutlineButton(tr("Copy", "Copia"), Icons.Default.ContentCopy, Modifier.weight(1f), onClick = { copyText(context, user.shareLink) })
        // The share target pairs the link with the fixed title "BrileZo".
        GradientButton(tr("Share", "Condividi"), Icons.Default.Share, Modifier.weight(1f), onClick = {
            onShare(ShareTarget(user.shareLink, "BrileZo"))
        })
    }
    Spacer(Modifier.height(12.dp))
    // The three tiles share the width equally through weight(1f), and Alignment.Top keeps them
    // aligned when one label wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        StatTile(Icons.Default.Link, data.linkVisits.toString(), tr("from your link", "dal tuo link"), Modifier.weight(1f))
        StatTile(Icons.Default.PersonAdd, data.invited.toString(), tr("friends", "amici"), Modifier.weight(1f))
        // The tile value is built as "today/cap", so 3 visits with a cap of 10 shows "3/10".
        StatTile(Icons.Default.Today, "${data.visitsToday}/${data.visitCap}", tr("today", "oggi"), Modifier.weight(1f))
    }
}

/**
 * Opens the "join" route, which shows the invite QR full screen.
 */
private fun joinClick(nav: NavHostController) {
    nav.go("join")
}

// Invite QR panel shown on the profile.
@Composable
private fun ColumnScope.InviteQrPanel(user: User) {
    // QR on the left, text in the middle, chevron on the right. The chevron only hints that the
    // panel opens something; the click itself comes from the Panel in ProfileScreen.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A user without a qr_link gets the register link with their code, so the QR is never empty.
        QrCode(user.qrLink.ifBlank { shareUrlFor("/register") }, size = 84)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(tr("Your invite QR", "Il tuo QR di invito"), style = MaterialTheme.typography.titleMedium)
            Text(
                tr("Show it to your friends: they scan it and sign up.", "Mostralo ai tuoi amici: lo scansionano e si iscrivono."),
                color = C.muted,
                fontSize = 12.sp,
            )
        }
        // The chevron has a null content description, so it is decorative for accessibility.
        Icon(Icons.Default.ChevronRight, contentDescription = null)
    }
}


/**
 * id=0 tells ProjectFormScreen to start an empty form with defaults instead of fetching a project.
 */
private fun openNewProjectForm(navController: NavHostController) {
    navController.go("myproject?id=0")
}


/** Clamps a fraction to the 0..1 range. */
private fun coerceProgress(value: Float): Float = value.coerceIn(0f, 1f)


/**
 * Existing projects use the same form route with their id, so the form fetches that project
 * instead of starting empty.
 */
private fun openProject(navController: NavHostController, project: Project) {
    navController.go("myproject?id=${project.id}")
}

// Project entry inside a profile panel: title, labels, stats, the admin note
// of a rejected project, and its status chip.
@Composable
private fun ColumnScope.ProfileProjectEntry(project: Project) {
    // The column takes weight(1f), so the status chip keeps its own width at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(project.title, fontWeight = FontWeight.Bold)
            // Category and origin show as their display labels, joined by a middle dot.
            Text("${project.categoryLabel} · ${project.originLabel}", color = C.muted, fontSize = 12.sp)
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MiniStat(Icons.Default.Visibility, project.views)
                MiniStat(Icons.Default.Download, project.downloads)
                // The likes stat is the only one tinted, in C.pink.
                MiniStat(Icons.Default.Favorite, project.likes, C.pink)
            }
            // The admin note appears in red only when the project is rejected and a note exists.
            // Notes on projects with any other status are not shown here.
            if (project.status == "rejected" && project.adminNote != null)
                Text(project.adminNote, color = C.red, fontSize = 12.sp)
        }
        // StatusChip gets both the raw status, for its styling, and the display label.
        StatusChip(project.status, project.statusLabel)
    }
}

/**
 * These three one-line helpers each map a menu entry to its route: "tickets", "community" and
 * "settings".
 */
private fun openTickets(navController: NavHostController) { navController.go("tickets") }
private fun openCommunity(navController: NavHostController) { navController.go("community") }
private fun openSettings(navController: NavHostController) { navController.go("settings") }

/**
 * Starts logoutAndNavigateHome in the given scope, so the click callback returns at once and the
 * suspending work runs in the coroutine.
 */
private fun launchLogout(scope: CoroutineScope, context: Context, navController: NavHostController) {
    scope.launch {
        logoutAndNavigateHome(context, navController)
    }
}

/**
 * Generic menu row. clickable comes after clip and before padding, so the ripple fills the rounded
 * 12dp shape, padding included. The icon takes the tint (cyan by default), while the label keeps
 * the default text colour.
 */
@Composable
fun MenuRow(icon: ImageVector, text: String, tint: Color = C.cyan, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is sized to 22dp, unlike ProfileMenuRow, which leaves the icon at its default
        // size.
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Text(text, Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Icon(Icons.Default.ChevronRight, null, tint = C.muted)
    }
}

/**
 * Value above label, both centred. The label uses the theme's onSurfaceVariant colour rather than
 * the app's C palette.
 */
@Composable
fun StatBox(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Settings for the signed-in user: language chips, the public profile form with photo pick and
 * save, and the password change. Every editable value is a MutableState created here. The helpers
 * receive these state objects, so they read what was typed and can write results back.
 */
@Composable
fun SettingsScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a signed-in user, the screen navigates to "login" from a LaunchedEffect, because
    // side effects cannot run directly during composition. It then returns, so nothing below
    // composes in that pass.
    val user = Session.user ?: run { LaunchedEffect(Unit) { go(nav, "login") }; return }

    // These fields are seeded once from the session user. Later changes to Session.user do not
    // refresh them while the screen stays composed.
    // The state objects go to the save and password helpers, which write them back.
    val nameState = remember { mutableStateOf(user.name) }
    // Nullable profile fields become empty strings, so every text field always holds a String. The
    // states are created fresh each time the screen enters composition.
    val schoolState = remember { mutableStateOf(user.school.orEmpty()) }
    val websiteState = remember { mutableStateOf(user.website.orEmpty()) }
    val bioState = remember { mutableStateOf(user.bio.orEmpty()) }
    // The newsletter checkbox starts from the stored preference.
    val newsletterState = remember { mutableStateOf(user.newsletter) }
    // The photo stays null until the user picks one. A non-null value both replaces the avatar
    // preview and is what Save can upload.
    val photoState = remember { mutableStateOf<Uri?>(null) }
    // The password fields always start empty. They are never seeded from the session.
    val currentPwState = remember { mutableStateOf("") }
    val newPwState = remember { mutableStateOf("") }
    // savingState drives the loading spinner on the Save button, and onSaveClicked receives the
    // same object.
    val savingState = remember { mutableStateOf(false) }
    // These delegates read and write the same state objects passed to the helpers, so text typed
    // into a field is what onSaveClicked sees.
    var name by nameState
    var school by schoolState
    var website by websiteState
    var bio by bioState
    var newsletter by newsletterState
    // photo and saving are read-only here. They change only through onPhotoPicked and the save
    // helper writing into the state objects.
    val photo by photoState
    var currentPw by currentPwState
    var newPw by newPwState
    val saving by savingState

    // The picker result, which is null when the user cancels, goes to onPhotoPicked together with
    // the state object.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPhotoPicked(photoState, uri)
    }

    Column(Modifier.fillMaxSize()) {
        // The back arrow uses popBack(nav) rather than navigateUp.
        TopBar(tr("Settings", "Impostazioni"), { popBack(nav) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SectionTitle(tr("Language", "Lingua"), Icons.Filled.Language)
            // The chip options are language code to label pairs, and the chip for L10n.lang is
            // shown as selected.
            ChipsRow(listOf("it" to "Italiano", "en" to "English"), L10n.lang) { code ->
                // The language switches and is stored at once so the UI recomposes, and /config
                // is read again in the background for the server's labels.
                onLangChanged(context, scope, code)
            }

            SectionTitle(tr("Public profile", "Profilo pubblico"), Icons.Filled.Person)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A picked photo previews as a cropped circle, since RoundedCornerShape(50) is 50
                // percent. Until then the stored avatar is shown.
                if (photo != null) {
                    AsyncImage(photo, null, Modifier.size(64.dp).clip(RoundedCornerShape(50)), contentScale = ContentScale.Crop)
                } else {
                    Avatar(user.name, user.avatarUrl, 64)
                }
                Spacer(Modifier.width(14.dp))
                // Opens the visual media picker registered above through launchPhotoPicker.
                OutlineButton(tr("Change photo", "Cambia foto"), Icons.Filled.PhotoCamera) {
                    launchPhotoPicker(pickPhoto)
                }
            }
            Spacer(Modifier.height(12.dp))
            // Each Field writes straight into its delegated state on every keystroke.
            Field(name, { name = it }, tr("Name and surname", "Nome e cognome"))
            Field(school, { school = it }, tr("School / university (optional)", "Scuola / università (facoltativo)"))
            Field(website, { website = it }, tr("Website or portfolio (optional)", "Sito o portfolio (facoltativo)"), keyboardType = KeyboardType.Uri)
            // The bio field is multi-line, up to 3 lines.
            Field(bio, { bio = it }, "Bio", singleLine = false, maxLines = 3)
            CheckRow(newsletter, { newsletter = it }, tr("I want news about new free projects", "Voglio novità sui nuovi progetti gratuiti"))
            // loading follows savingState, so the button shows progress while the save coroutine
            // runs.
            GradientButton(tr("Save", "Salva"), Icons.Filled.Check, Modifier.fillMaxWidth(), loading = saving) {
                // POST /me (multipart with the avatar when one was picked); the server's message
                // is shown and Session.user takes the returned user.
                onSaveClicked(scope, savingState, photoState, context, nameState, schoolState, websiteState, bioState, newsletterState)
            }

            // The password section is independent of the profile form. Save does not touch these
            // fields.
            SectionTitle(tr("Change password", "Cambia password"), Icons.Filled.Lock)
            // password = true masks the input in both fields.
            Field(currentPw, { currentPw = it }, tr("Current password", "Password attuale"), password = true)
            Field(newPw, { newPw = it }, tr("New password (min 8)", "Nuova password (min 8)"), password = true)
            OutlineButton(tr("Update password", "Aggiorna password"), Icons.Filled.Key, Modifier.fillMaxWidth()) {
                // The server checks the current password; both fields clear only on success.
                onUpdatePasswordClicked(scope, currentPwState, newPwState, context)
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * One form for creating and editing projects, used both by an owner and by an admin. id 0 means a
 * new project; any other id is fetched from base/id. admin selects the endpoint base and adds the
 * "official" origin and the publication controls, while owners see the GitHub intro and, when
 * moderation is on, a review note. Text values live in fields and checkbox values in flags, both
 * keyed by the names saveProject receives.
 */
@Composable
fun ProjectFormScreen(id: Int, admin: Boolean) {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val config = Session.config
    // For example, an admin editing project 12 fetches "/admin/projects/12", and the owner fetches
    // "/my/projects/12".
    val base = if (admin) "/admin/projects" else "/my/projects"

    // loaded starts as true for id 0, so a new form shows at once. An edit waits for the fetch to
    // set it.
    var loaded by remember { mutableStateOf(id == 0) }
    // A non-null error replaces the whole form with ErrorBox, whose action leaves the screen.
    var error by remember { mutableStateOf<String?>(null) }
    val fields = remember { mutableStateMapOf<String, String>() }
    // is_open_source is pre-checked for new projects. When editing, the fetched project overwrites
    // it.
    val flags = remember { mutableStateMapOf<String, Boolean>("is_open_source" to true) }
    // existingScreens are images already on the server, from the reply's "images" array.
    // pickedScreenUris are new local picks. Both appear in one row, with different delete
    // behaviour.
    val existingScreens = remember { mutableStateListOf<ImageItem>() }
    val pickedCoverState = remember { mutableStateOf<Uri?>(null) }
    var pickedCoverUri by pickedCoverState
    // existingCover is the server's cover URL. A picked cover takes precedence over it in the
    // preview.
    var existingCover by remember { mutableStateOf<String?>(null) }
    val pickedScreenUris = remember { mutableStateListOf<Uri>() }
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    // webUrl is set only after a successful edit load, and its presence turns on the "View page"
    // button.
    var webUrl by remember { mutableStateOf<String?>(null) }

    // Keyed by id, so the effect runs once per project id shown.
    LaunchedEffect(id) {
        if (id == 0) {
            val u = Session.user
            if (u != null) {
                fields["author_name"] = u.name
                // For a new project, the author name always comes from the session user, but the
                // email only when not in admin mode. The admin's own email is therefore not filled
                // in.
                if (!admin) fields["author_email"] = u.email
            }
            // Defaults for a new project: category "software", origin "official" for admins and
            // "personal" otherwise, and status "published".
            fields["category"] = "software"; fields["origin"] = if (admin) "official" else "personal"; fields["status"] = "published"
            return@LaunchedEffect
        }
        fetch("$base/$id").onSuccess { d ->
            // A reply without "project" shows the error box instead of throwing.
            val pj = d.optJSONObject("project")
            if (pj == null) { error = tr("Project not found.", "Progetto non trovato."); return@onSuccess }
            // Project.from parses the reply's "project" object.
            val p = Project.from(pj)
            fields["title"] = p.title; fields["category"] = p.category; fields["origin"] = p.origin
            // Null optional values become "", so the text fields show empty, and those empty
            // strings are what the form holds afterwards.
            fields["short_desc"] = p.shortDesc; fields["description"] = p.description ?: ""; fields["tech_stack"] = p.techStack ?: ""
            fields["platform"] = p.platform ?: ""; fields["tags"] = p.rawTags ?: ""; fields["github_url"] = p.githubUrl ?: ""
            fields["demo_url"] = p.rawDemoUrl ?: ""; fields["amazon_url"] = p.amazonUrl ?: ""
            fields["author_name"] = p.authorName; fields["author_email"] = p.rawAuthorEmail ?: ""
            fields["status"] = p.status; fields["admin_note"] = p.adminNote ?: ""
            // Every flag is set from the project, including is_open_source, overriding its default
            // of true.
            flags["show_email"] = p.showEmail; flags["is_template"] = p.isTemplate; flags["is_open_source"] = p.isOpenSource
            flags["is_ai"] = p.isAi; flags["featured"] = p.featured; flags["is_new"] = p.isNew
            existingCover = p.coverUrl; webUrl = p.webUrl
            // Clearing first means a repeated load replaces the images instead of adding them
            // twice.
            existingScreens.clear(); existingScreens.addAll(ImageItem.list(d.optJSONArray("images")))
            // loaded turns true only on success with a project. On failure, error is set from the
            // exception's message.
            loaded = true
        }.onFailure { error = it.message }
    }

    // A null result, meaning the picker was cancelled, keeps the cover picked before.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) pickedCoverUri = uri }
    // PickMultipleVisualMedia(config.maxScreens) limits how many images the picker allows. A
    // non-empty result replaces the earlier picks rather than adding to them, and an empty one
    // (cancel) keeps them.
    val pickScreens = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(config.maxScreens)) { uris ->
        if (uris.isNotEmpty()) { pickedScreenUris.clear(); pickedScreenUris.addAll(uris) }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(if (id == 0) tr("Upload a project", "Carica un progetto") else tr("Edit project", "Modifica progetto"), { nav.navigateUp() }) {
            // The delete action shows only when editing. deleteProject runs in the screen's scope
            // with the admin flag and id.
            if (id != 0) IconButton({
                scope.launch {
                    deleteProject(admin, id, ctx, nav)
                }
            }) { Icon(Icons.Filled.Delete, null, tint = C.red) }
        }
        // Copying error to a local val allows the smart cast to String in the ErrorBox call.
        val err = error
        if (err != null) ErrorBox(err) { nav.navigateUp() }
        else if (!loaded) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.cyan) }
        else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {

            // Local composable helper bound to the fields map by key. A missing key shows as "".
            // multi gives a 4 to 10 line field; otherwise the field is single-line.
            @Composable fun textField(key: String, label: String, multi: Boolean = false, keyboard: KeyboardType = KeyboardType.Text) {
                OutlinedTextField(fields[key] ?: "", { fields[key] = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = !multi, minLines = if (multi) 4 else 1, maxLines = if (multi) 10 else 1, keyboardOptions = KeyboardOptions(keyboardType = keyboard), shape = RoundedCornerShape(10.dp))
            }

            // The GitHub intro panel appears only for owners, not in admin mode.
            if (!admin) {
                Panel(brush = Brush.linearGradient(listOf(Color(0x1A22D3EE), Color(0x1A6366F1)))) {
                    // ProjectIntroPanel gets the config for the repository link and the context to
                    // open it.
                    ProjectIntroPanel(config, ctx)
                }
                Spacer(Modifier.height(10.dp))
            }

            SectionTitle(if (admin) tr("Project data", "Dati del progetto") else tr("Step 2 — Showcase page", "Passo 2 — Pagina vetrina"))
            textField("title", tr("Title *", "Titolo *"))
            // The category options come from config.categories as key/label pairs. A missing value
            // shows "software".
            Dropdown(tr("Category", "Categoria"), config.categories.map { it.key to it.label }, fields["category"] ?: "software") { fields["category"] = it }
            // Admins get three origins with "official" first, and owners get two. The dropdown
            // falls back to "personal" when no origin is set.
            val origins = buildList { if (admin) add("official" to tr("Official", "Ufficiale")); add("school" to tr("School project", "Progetto scolastico")); add("personal" to tr("Personal project", "Progetto personale")) }
            Dropdown(tr("Type", "Tipo"), origins, fields["origin"] ?: "personal") { fields["origin"] = it }
            textField("short_desc", tr("Short description * (max 255)", "Descrizione breve * (max 255)"))
            textField("description", tr("Full description", "Descrizione completa"), true)
            textField("tech_stack", tr("Technologies", "Tecnologie"))
            textField("platform", tr("Platform", "Piattaforma"))
            textField("tags", tr("Tags (comma separated)", "Tag (separati da virgola)"))

            SectionTitle(tr("Links", "Link"), Icons.Filled.Link)
            // Fields with KeyboardType.Uri get a URL-style keyboard.
            textField("github_url", tr("GitHub link (folder or repository) *", "Link GitHub (cartella o repository) *"), keyboard = KeyboardType.Uri)
            textField("demo_url", tr("Live demo (optional)", "Demo online (facoltativa)"), keyboard = KeyboardType.Uri)
            textField("amazon_url", tr("Amazon Kindle link (ebooks only)", "Link Amazon Kindle (solo ebook)"), keyboard = KeyboardType.Uri)
            // Comparing with == true treats a missing flag key as unchecked, because the map
            // lookup returns null.
            CheckRow(flags["is_template"] == true, { flags["is_template"] = it }, tr("Demo template others can clone", "Template demo clonabile da altri"))
            CheckRow(flags["is_open_source"] == true, { flags["is_open_source"] = it }, "Open source")
            CheckRow(flags["is_ai"] == true, { flags["is_ai"] = it }, tr("Created with / uses AI", "Creato con / usa l'AI"))

            SectionTitle(tr("Author", "Autore"), Icons.Filled.Person)
            textField("author_name", tr("Author name", "Nome dell'autore"))
            textField("author_email", tr("Author email", "Email dell'autore"), keyboard = KeyboardType.Email)
            CheckRow(flags["show_email"] == true, { flags["show_email"] = it }, tr("Show the email publicly", "Mostra pubblicamente l'email"))

            SectionTitle(tr("Cover and screenshots", "Copertina e screenshot"), Icons.Filled.Image)
            // The text shows the same maxScreens value that limits the screenshot picker.
            Text(tr("Up to ${config.maxScreens} screenshots. Images are resized automatically.", "Fino a ${config.maxScreens} screenshot. Le immagini vengono ridimensionate automaticamente."), color = C.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both pickers request ImageOnly, so videos are not offered.
                OutlineButton(tr("Cover", "Copertina"), Icons.Filled.Image, Modifier.weight(1f)) { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                OutlineButton(tr("Screenshots", "Screenshot"), Icons.Filled.Collections, Modifier.weight(1f)) { pickScreens.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            }
            Spacer(Modifier.height(8.dp))
            (pickedCoverUri ?: existingCover)?.let { cover ->
                AsyncImage(cover, null, Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
            // The row appears when either list has images. Server images come first, then new
            // picks.
            if (pickedScreenUris.isNotEmpty() || existingScreens.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // ✕ on a server image launches deleteImage with the list, so that helper can
                    // remove the item after the server call.
                    items(existingScreens, key = { it.id }) { s ->
                        Box(Modifier.size(100.dp)) {
                            AsyncImage(s.url, null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                            Text("✕", color = C.red, modifier = Modifier.align(Alignment.TopEnd).background(Color(0x99000000), CircleShape).clickable {
                                scope.launch {
                                    deleteImage(s, existingScreens, ctx)
                                }
                            }.padding(4.dp))
                        }
                    }
                    // ✕ on a new pick only removes it from the local list, since nothing has been
                    // uploaded yet.
                    items(pickedScreenUris, key = { it.hashCode() }) { u ->
                        Box(Modifier.size(100.dp)) {
                            AsyncImage(u, null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                            Text("✕", color = C.red, modifier = Modifier.align(Alignment.TopEnd).background(Color(0x99000000), CircleShape).clickable { pickedScreenUris.remove(u) }.padding(4.dp))
                        }
                    }
                }
            }

            // Admins get status, note, featured and NEW controls. Owners see the review note only
            // when config.moderated is true.
            if (admin) {
                SectionTitle(tr("Publication", "Pubblicazione"), Icons.Filled.Shield)
                // The status dropdown shows "published" when no status is set.
                Dropdown(tr("Status", "Stato"), listOf("published" to tr("Published", "Pubblicato"), "pending" to tr("Pending", "In attesa"), "hidden" to tr("Hidden", "Nascosto"), "rejected" to tr("Rejected", "Rifiutato")), fields["status"] ?: "published") { fields["status"] = it }
                textField("admin_note", tr("Note for the author (e.g. reason for rejection)", "Nota per l'autore (es. motivo del rifiuto)"))
                CheckRow(flags["featured"] == true, { flags["featured"] = it }, tr("Featured on the home page", "In evidenza nella home"))
                CheckRow(flags["is_new"] == true, { flags["is_new"] = it }, tr("\"NEW\" badge", "Etichetta \"NUOVO\""))
            } else if (config.moderated) {
                InfoNote(tr("After saving, the project will be checked by the admin before appearing in the showcase (also after each change).", "Dopo il salvataggio il progetto verrà controllato dall'amministratore prima di apparire in vetrina (anche dopo ogni modifica)."))
            }
            Spacer(Modifier.height(10.dp))
            // loading follows submittingState, which saveProjectClick sets to true before
            // launching the save.
            GradientButton(tr("Save project", "Salva progetto"), Icons.Filled.Check, Modifier.fillMaxWidth(), loading = submitting) {
                // One multipart POST to base: every key in the maps (flags as "1" / ""), the id
                // when editing, the cover and the picked screenshots. The server's message is
                // shown, then the screen closes.
                saveProjectClick(scope, submittingState, fields, flags, id, base, pickedScreenUris, pickedCoverState, ctx, nav)
            }
            // "View page" appears only when the loaded project has a web URL.
            webUrl?.let { url ->
                Spacer(Modifier.height(8.dp))
                OutlineButton(tr("View page", "Vedi pagina"), Icons.Filled.Visibility, Modifier.fillMaxWidth(), C.muted) {
                    // The page opens in the browser.
                    openUrl(ctx, url)
                }
            }
            // The bottom spacer keeps the last control clear of the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Small accessors that read or write a state's value.
 */
private fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Writes the given Boolean into the flag state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current String held by the state.
 */
private fun readText(state: MutableState<String>) = state.value

private fun readName(state: MutableState<String>) = state.value

private fun isSaving(state: MutableState<Boolean>) = state.value

/**
 * Sets the saving flag held by the given state object.
 */
fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHint(state: MutableState<String>) = state.value

/**
 * A null uri is replaced by what readUri returns for the same state, so the state is written with
 * that value instead of null.
 */
fun onProjectUriResult(state: MutableState<Uri?>, uri: Uri?) =
    setProjectUri(state, uri ?: readUri(state))

fun setProjectUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

/**
 * Appends the picks, keeping earlier ones and any duplicates. ProjectFormScreen's own screenshot
 * callback replaces its list instead.
 */
fun onImagesPicked(list: SnapshotStateList<Uri>, items: List<Uri>) {
    list += items
}

// Builds a form field bound to the given key of the form map.
private fun projectField(form: SnapshotStateMap<String, String>, key: String, label: String, multi: Boolean = false,
                         keyboard: KeyboardType = KeyboardType.Text): @Composable () -> Unit = {
    Field(form[key] ?: "", remember(key) { { f: String -> form[key] = f } }, label,
        singleLine = !multi, maxLines = if (multi) 5 else 1, keyboardType = keyboard)
}

/**
 * Pops the back stack.
 */
fun closeForm(nav: NavHostController) {
    nav.popBackStack()
}

/**
 * Delete action for a form top bar, shown only for an existing project (projectId not 0). The
 * remembered lambda is rebuilt when any of its keys change, so it always deletes with the current
 * id and mode.
 */
@Composable
private fun RowScope.TopBarAction(projectId: Int, scope: CoroutineScope, isAdmin: Boolean, ctx: Context,
                                  nav: NavHostController) {
    if (projectId != 0) IconButton(onClick = remember(scope, isAdmin, projectId, ctx, nav) { {
        scope.launch { deleteProject(isAdmin, projectId, ctx, nav) }
    } }) {
        Icon(Icons.Default.Delete, null)
    }
}

/**
 * Leaves the form by popping the back stack, like closeForm.
 */
fun cancelForm(nav: NavHostController) {
    nav.popBackStack()
}

/**
 * Intro shown to owners before the form: a numbered list of GitHub steps and, only when
 * config.communityRepo is not blank, a button that opens it.
 */
@Composable
private fun ColumnScope.ProjectIntroPanel(config: AppConfig, ctx: Context) {
    Text(tr("Step 1 — Put your code on GitHub", "Passo 1 — Metti il codice su GitHub"),
        style = MaterialTheme.typography.titleMedium)
    Text(tr("BrileZo does not host files: the code lives on GitHub, here you publish the " +
                "showcase page with screenshots.",
        "BrileZo non ospita file: il codice sta su GitHub, qui pubblichi la pagina vetrina " +
                "con gli screenshot."),
        color = C.Muted, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 6.dp))
    // forEachIndexed numbers the steps from 1, so the fourth string prints as "4. …".
    listOf(
        tr("Open the community repository and tap \"Fork\".",
            "Apri il repository della community e tocca \"Fork\"."),
        tr("Add a folder projects/your-name-project with the code and a README.",
            "Aggiungi una cartella projects/tuo-nome-progetto con il codice e un README."),
        tr("Open a pull request: the admin will merge it.",
            "Apri una pull request: l'amministratore la unirà."),
        tr("Paste below the link to your folder (or your own public repository).",
            "Incolla qui sotto il link alla tua cartella (o al tuo repository pubblico)."),
    ).forEachIndexed { i, step ->
        Text("${i + 1}. $step", fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp))
    }
    // A blank repository setting hides the button entirely.
    if (config.communityRepo.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        OutlineButton(tr("Open the repository", "Apri il repository"), Icons.Default.Code) {
            openUrl(ctx, config.communityRepo)
        }
    }
}

/**
 * Each of these setters writes one key of a String-to-Any form map, with a String for choices and
 * a Boolean for checkboxes.
 */
fun setCategory(form: SnapshotStateMap<String, Any>, v: String) {
    form["category"] = v
}

fun setOrigin(form: SnapshotStateMap<String, Any>, v: String) {
    form["origin"] = v
}

fun setTemplate(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_template"] = v
}

fun setOpenSource(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_open_source"] = v
}

fun setAi(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_ai"] = v
}

fun setShowEmail(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["show_email"] = v
}

/**
 * Opens the single picker limited to images. The result arrives in the launcher's own callback.
 */
fun launchCoverPicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) =
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

/**
 * Same ImageOnly request for the multiple-image launcher, which returns a list.
 */
fun launchGalleryPicker(launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) =
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

/**
 * Lazy grid items for a project's images: server images first, then local picks. Keys are prefixed
 * "e" and "n", so a server id and a local uri string cannot produce the same key in one list.
 */
fun LazyListScope.imageRows(list: SnapshotStateList<ImageItem>, uris: SnapshotStateList<Uri>,
                            scope: CoroutineScope, ctx: Context) {
    items(list, key = { "e" + it.id }) {
        // aspectRatio(1f) makes square tiles. The background shows while an image loads.
        Box(Modifier.aspectRatio(1f).padding(2.dp).clip(RoundedCornerShape(6.dp)).background(C.Panel2),
            contentAlignment = Alignment.TopEnd) {
            AsyncImage(it.url, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            // A blank URL shows a small spinner over the tile.
            if (it.url.isBlank()) CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), strokeWidth = 2.dp)
            // Removing a server image launches deleteImage with the list, so that helper can
            // remove it.
            IconButton(onClick = remember(scope, ctx, list) {
                { scope.launch { deleteImage(it, list, ctx) } } },
                modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, tr("Remove", "Rimuovi"), tint = C.Amber, modifier = Modifier.size(16.dp))
            }
        }
    }
    items(uris, key = { u -> "n$u" }) { u ->
        Box(Modifier.aspectRatio(1f).padding(2.dp).clip(RoundedCornerShape(6.dp)).background(C.Panel2),
            contentAlignment = Alignment.TopEnd) {
            AsyncImage(model = u, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize())
            // Removing a local pick only drops it from uris, and nothing is sent to the server.
            IconButton(onClick = remember(u, uris) { { uris.remove(u) } }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, tr("Remove", "Rimuovi"), tint = C.Amber, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/**
 * setStatus, setFeatured and setNew write the admin-only keys of the same map.
 */
fun setStatus(form: SnapshotStateMap<String, Any>, v: String) {
    form["status"] = v
}

fun setFeatured(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["featured"] = v
}

fun setNew(form: SnapshotStateMap<String, Any>, v: Boolean) {
    form["is_new"] = v
}

/**
 * submitting is set to true synchronously, so the button shows progress on the same frame.
 * saveProject then runs in the coroutine and receives the same state object.
 */
fun saveProjectClick(scope: CoroutineScope, submitting: MutableState<Boolean>, form: SnapshotStateMap<String, String>,
                     flags: SnapshotStateMap<String, Boolean>, projectId: Int, base: String,
                     screens: SnapshotStateList<Uri>, cover: MutableState<Uri?>, ctx: Context,
    nav: NavHostController) {
    submitting.value = true
    scope.launch { saveProject(form, flags, projectId, base, screens, cover, ctx, nav, submitting) }
}

/**
 * substringAfterLast keeps what follows the last "/project/", so a URL ending in "/project/my-app"
 * navigates to "project/my-app". Without that marker, the whole string is appended.
 */
fun openProjectLink(nav: NavHostController, url: String) =
    go(nav, "project/" + url.substringAfterLast("/project/"))

/**
 * Reward request screen for the software flow, or the manual flow when manual is true. The form
 * states are created here, outside LoadBox.
 */
@Composable
fun RewardsScreen(manual: Boolean = false) {
    val nav = LocalNav.current; val share = LocalShare.current
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    // config is read from Session once per composition and passed down.
    val (me, retry) = rememberMe(); val config = Session.config
    // type is seeded from manual only on first composition. remember has no key, so if manual
    // changes later, the current type is kept.
    val type = remember { mutableStateOf(if (manual) "manual" else "software") }
    // The title and description start empty and are shared by both flows.
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(
            if (manual) tr("Free manuals on request", "Manuali gratuiti su richiesta") else tr("Free software reward", "Premio software gratuito"),
            onBack = { nav.popBackStack() }
        )
        // State lives here and goes to rewardsContent as state objects, so it survives
        // when LoadBox recomposes or retries the loaded content.
        LoadBox(me, retry) { meData -> rewardsContent(manual, nav, scope, ctx, retry, share, config, type, title, description, submitting, meData) }
    }
}

/**
 * One screen serves two flows: isManual selects the manual flow, otherwise the software flow. The
 * form fields are RewardsScreen's states, so they survive recomposition and are cleared only after
 * a successful send.
 */
@Composable
fun rewardsContent(
    isManual: Boolean, navController: NavHostController, scope: CoroutineScope, context: Context,
    retry: () -> Unit, share: (ShareTarget) -> Unit, config: AppConfig,
    type: MutableState<String>,          // software_type: "manual", or the kind picked below
    title: MutableState<String>,         // topic or title
    description: MutableState<String>,   // description or detail
    submitting: MutableState<Boolean>,
    d: MeData,
) {
    // Points prefer Session.user, which rememberMe refreshes on each successful load, and fall
    // back to the user in MeData.
    val points = (Session.user ?: d.user).points
    val threshold = d.threshold
    // The manual flow depends only on d.manualReady. The software flow needs points at or above
    // the threshold: 500 of 500 opens it, 499 does not.
    val gate = if (isManual) d.manualReady else points >= threshold

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        // Intro + the two-step programme (manuals) or the points threshold bar (software).
        if (isManual) {
            // The manual intro states that no points are needed, which matches the gate using
            // manualReady alone.
            Text(
                tr("Tell me what you need to learn and I will write a clear, step-by-step manual just for you. No points needed: just 1 like and 1 share on social networks.",
                "Dimmi cosa ti serve imparare e scrivo per te un manuale chiaro, passo passo. Non servono punti: basta 1 mi piace e 1 condivisione sui social."),
                color = C.muted
            )
            Spacer(Modifier.height(12.dp))
            // The unlock steps live in their own panel above the request form.
            Panel {
                // The two steps tick from /me's manual_unlock; "Done" reloads it.
                manualPanel(d, navController, share, retry)
            }
        } else {
            // The threshold is put into the intro text, so it follows the server's value.
            Text(
                tr("Collect $threshold points and request a free software, app, game or website made for you. You choose what you need!",
                "Raccogli $threshold punti e richiedi un software, un'app, un gioco o un sito fatto per te. Scegli tu cosa ti serve!"),
                color = C.muted
            )
            Spacer(Modifier.height(12.dp))
            Panel {
                SectionTitle(tr("Your progress", "I tuoi progressi"), Icons.Filled.TrendingUp)
                // Points against the threshold, and the ways to earn from the config.
                pointsPanel(points, threshold, config, share, d)
                Spacer(Modifier.height(8.dp))
                // "Refresh points" calls retry, which reloads /me and, through rememberMe, the
                // session user.
                OutlinedButton(onClick = { retry() }) {
                    Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("Refresh points", "Aggiorna punti"))
                }
            }
        }

        if (isManual) {
            SectionTitle(tr("What can I ask for?", "Cosa posso chiedere?"), Icons.Filled.MenuBook)
            Text(
                tr("User guides for programs and apps · Excel, Word and email tutorials · ChatGPT and AI at work · PC, printer and Wi-Fi setup · smartphone instructions · manuals for your school project. Delivered as PDF or web page.",
                "Guide all'uso di programmi e app · tutorial per Excel, Word e posta · ChatGPT e AI al lavoro · configurare PC, stampante e Wi-Fi · istruzioni per lo smartphone · manuali per il tuo progetto scolastico. Consegnati in PDF o come pagina web."),
                color = C.muted, fontSize = 13.sp
            )
            SectionTitle(tr("Request your manual", "Richiedi il tuo manuale"), Icons.Filled.Send)
            // When locked, a note appears, but the form is still shown. Only the send button is
            // disabled.
            if (!gate) {
                InfoNote(tr("Complete the two steps above to unlock the form.", "Completa i due passaggi qui sopra per sbloccare il modulo."))
            }
        } else {
            SectionTitle(tr("Request your software", "Richiedi il tuo software"), Icons.Filled.CardGiftcard)
            InfoNote(tr("Need a guide instead? Manuals need no points: just 1 like and 1 share.",
            "Ti serve una guida? I manuali non usano punti: basta 1 mi piace e 1 condivisione."),
            color = C.cyan, icon = Icons.Filled.MenuBook)
            // Opens the manual variant of this screen.
            TextButton(onClick = {
                navigateToManuals(navController)
            }, content = ProfileScreenSlots.freeManualsLink)
            // need is computed only when the gate is closed, so it is always positive here. For
            // example, 500 − 320 shows "180 more points".
            if (!gate) {
                val need = threshold - points
                InfoNote(tr("You need $need more points to send a request. Keep sharing!", "Ti servono altri $need punti per inviare una richiesta. Continua a condividere!"))
            }
        }

        // Category picks exactly what kind of software the user wants.
        if (!isManual) {
            // The category dropdown appears only in the software flow. In the manual flow, type
            // stays "manual".
            val catLbl = tr("What do you need?", "Di cosa hai bisogno?")
            // type starts as "software", the first key in this list.
            val cats = listOf("software" to "Software", "app" to "App",
                "game" to tr("Game", "Gioco"), "web" to tr("Website", "Sito web"),
                "ai" to tr("AI tool", "Strumento AI"), "other" to tr("Other", "Altro"))
            // Picking a category writes its key, such as "game", into type.
            Dropdown(catLbl, cats, type.value, { onRewardTypeChanged(type, it) })
        }

        // The same title state holds the manual topic or the software title. Only the label
        // differs between the flows.
        Field(title.value, { onRewardTitleChanged(title, it) }, if (isManual) tr("Topic (e.g. Pivot tables in Excel for beginners)", "Argomento (es. Tabelle pivot in Excel per principianti)")
              else tr("Title (e.g. App to manage my football team)", "Titolo (es. App per gestire la mia squadra di calcio)"))
        // The description field is multi-line with at least 5 lines.
        Field(description.value, { onRewardDescriptionChanged(description, it) }, if (isManual) tr("What do you want to learn? Your level, program or device...", "Cosa vuoi imparare? Il tuo livello, programma o dispositivo...")
              else tr("Describe what it should do", "Descrivi cosa deve fare"), singleLine = false, minLines = 5)
        // The cost note is shown only for software, using the same threshold value.
        if (!isManual) Text(tr("Sending the request uses $threshold points. If it is rejected, the points are refunded.",
            "L'invio usa $threshold punti. Se la richiesta viene rifiutata, i punti vengono restituiti."),
            color = C.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        val submit = if (isManual) tr("Request the manual", "Richiedi il manuale") else tr("Send request", "Invia richiesta")
        // enabled follows the gate, and loading follows submitting, so a second tap while sending
        // shows progress.
        GradientButton(submit, Icons.Filled.Send, modifier = Modifier.fillMaxWidth(),
            enabled = gate, loading = submitting.value) {
            // POST /rewards; the server's message is shown, the points are updated and /me is
            // read again, so the new request shows in the list below.
            onSendRequestClicked(scope, submitting, type, title, description, context, retry)
        }

        // Requests are split by flow, so manual requests appear only on the manual screen and
        // software requests only on the other one.
        val mine = d.requests.filter { it.isManual == isManual }
        if (mine.isNotEmpty()) {
            SectionTitle(if (isManual) tr("My manuals", "I miei manuali") else tr("My requests", "Le mie richieste"))
            mine.forEach { r ->
                Panel(Modifier.padding(bottom = 10.dp)) {
                    // Each request panel shows its title, status, the admin reply when present and
                    // a delivery button when a URL exists.
                    RewardRequestContent(r, context)
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Numbered step row. When done, it shows a green check and a "Done" pill; otherwise it shows the
 * step number and a button that runs onAction.
 */
@Composable
private fun StepRow(number: Int, title: String, status: String,
                    onAction: () -> Unit, actionLabel: String, done: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()) {
        // The circle shows the check on C.bg when done, and the number in muted text otherwise.
        Box(Modifier.size(22.dp).clip(CircleShape)
            .background(if (done) C.green else C.panel2),
            contentAlignment = Alignment.Center) {
            if (done) Icon(Icons.Filled.Check, null, tint = C.bg, modifier = Modifier.size(14.dp))
            else Text("$number", color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = C.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(status, color = C.muted, fontSize = 11.sp)
        }
        if (!done) {
            OutlinedButton(onClick = onAction) {
                Text(actionLabel, fontSize = 12.sp)
            }
        } else {
            Box(Modifier.clip(CircleShape)
                .background(C.green.copy(alpha = 0.18f))
                .border(1.dp, C.green.copy(alpha = 0.4f), CircleShape)
                .padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text(tr("Done", "Fatto"), color = C.green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Maps a social-step status to its label. Any other value is shown as it is, so "foo" displays
 * "foo".
 */
private fun socialStatusLabel(s: String): String = when (s) {
    "approved"       -> tr("Confirmed", "Confermato")
    "claimed"        -> tr("Awaiting confirmation", "In attesa di conferma")
    "rejected"       -> tr("Couldn't confirm — retry", "Non confermato — riprova")
    "throttled"      -> tr("Too many accounts — try later", "Troppi account — riprova più tardi")
    "pending"        -> tr("Not yet done", "Non ancora fatto")
    "do_it_next"     -> tr("Try another account", "Prova con un altro account")
    "unlocked_by_da" -> tr("Manual ready", "Manuale pronto")
    else             -> s
}

/**
 * Manual unlock panel. The two steps show as done from data.manualLiked and data.manualShared. The
 * like step opens the projects list with empty filters, and the share step shares the user's link.
 * "Done" calls onRefresh to reload /me.
 */
@Composable private fun manualPanel(data: MeData, nav: NavHostController, onShare: (ShareTarget) -> Unit, onRefresh: () -> Unit) {
    Text(tr("Unlock your manual", "Sblocca il tuo manuale"), fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
    Spacer(Modifier.height(8.dp))
    UnlockStep(data.manualLiked, Icons.Default.Favorite,
        tr("1 like on a project", "1 mi piace a un progetto"), tr("Go to projects", "Vai ai progetti")) { nav.navigate("projects?cat=&template=0&q=") }
    // The shared link comes from data.user, the user in the /me reply, not from Session.user.
    UnlockStep(data.manualShared, Icons.Default.Share,
        tr("1 share on social networks", "1 condivisione sui social"), tr("Share now", "Condividi ora")) { onShare(ShareTarget(data.user.shareLink, "BrileZo")) }
    Text(tr("Each new manual needs a new like and a new share.",
        "Per ogni nuovo manuale servono un nuovo mi piace e una nuova condivisione."), color = C.muted, fontSize = 12.sp)
    TextButton(onClick = onRefresh) { Text(tr("Done ↻", "Già fatto ↻")) }
}

/**
 * Points card of the software flow. It shows points over target, the bar, three earning rules read
 * from cfg, and a share button for the user's link from MeData.
 */
@Composable private fun pointsPanel(points: Int, target: Int, cfg: AppConfig, onShare: (ShareTarget) -> Unit, data: MeData) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text("$points", fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFFDE68A))
        Text(" / $target ${tr("points", "punti")}", color = C.muted, modifier = Modifier.padding(bottom = 8.dp))
    }
    // PointsBar here gets an explicit Modifier and the extra 14 argument, unlike the profile card.
    PointsBar(points, target, Modifier, 14)
    Spacer(Modifier.height(12.dp))
    // Each Triple is icon, points prefixed with "+", and description. For example, sharePts 2
    // shows "+2".
    listOf(
        Triple(Icons.Default.Link, "+${cfg.visitPts}", tr("each new person who opens your link", "per ogni persona nuova che apre il tuo link")),
        Triple(Icons.Default.PersonAdd, "+${cfg.referralPts}", tr("each friend who signs up", "per ogni amico che si iscrive")),
        Triple(Icons.Default.Share, "+${cfg.sharePts}", tr("each share (once a day per social)", "per ogni condivisione (una al giorno per social)")),
    ).forEach { (ic, v, desc) ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
            Icon(ic, null, Modifier.size(20.dp), tint = C.cyan); Spacer(Modifier.width(10.dp))
            // The fixed 40dp width lines up the descriptions whatever the digit count.
            Text(v, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(40.dp))
            Text(desc, color = C.muted, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
    OutlineButton(text = tr("Share now", "Condividi ora"), icon = Icons.Default.Share,
        onClick = { onShare(ShareTarget(data.user.shareLink, "BrileZo")) })
}

/**
 * Uses navigate directly, not the go extension, to open "manuals".
 */
private fun navigateToManuals(nav: NavHostController) { nav.navigate("manuals") }
private fun onRewardTypeChanged(state: MutableState<String>, value: String) { setRewardType(state, value) }
private fun onRewardTitleChanged(state: MutableState<String>, value: String) { setRewardTitle(state, value) }
private fun onRewardDescriptionChanged(state: MutableState<String>, value: String) { setRewardDescription(state, value) }
/**
 * The manual topic and detail reuse the title and description setters, because both flows share
 * those two states.
 */
private fun onManualTopicChanged(state: MutableState<String>, value: String) { setRewardTitle(state, value) }
private fun onManualDetailChanged(state: MutableState<String>, value: String) { setRewardDescription(state, value) }
/**
 * Sends the request: it marks the state as submitting and runs submitRewards with the three form
 * states, the context, the refresh callback and the same flag.
 */
private fun onSendRequestClicked(scope: CoroutineScope, submitting: MutableState<Boolean>, type: MutableState<String>, title: MutableState<String>, description: MutableState<String>, ctx: Context, onRefresh: () -> Unit) {
    // The submitting flag is set before the coroutine is launched, so it is already true when the
    // block starts running.
    setRewardSubmitting(submitting, true)
    scope.launch { submitRewards(type, title, description, ctx, onRefresh, submitting) }
}
/**
 * These setters write the given value straight into the state.
 */
private fun setRewardType(state: MutableState<String>, value: String) { state.value = value }
private fun setRewardTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setRewardDescription(state: MutableState<String>, value: String) { state.value = value }
private fun setRewardSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Riquadro risposta/consegna (software scaricabile o manuale) di una richiesta premi. */
@Composable
private fun ColumnScope.RewardRequestContent(r: RewardRequest, context: Context) {
    // The title takes the remaining width, and the status chip stays at the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(r.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        StatusChip(r.status, r.statusLabel)
    }
    // A manual request costs no points, so only software requests show the cost.
    Text(
        fmtDate(r.createdAt) + if (r.isManual) "" else " · ${r.pointsCost} ${tr("points","punti")}",
        color = C.muted, fontSize = 12.sp
    )
    // The admin reply is shown in an indigo note only when one exists.
    r.adminNote?.let {
        InfoNote(tr("Reply from the admin: ","Risposta dell'amministratore: ") + it, C.indigo, Icons.Default.Chat)
    }
    // Link di consegna (software scaricabile o manuale)
    r.deliveryUrl?.let { url ->
        GradientButton(
            if (r.isManual) tr("Open your manual","Apri il tuo manuale")
            else tr("Download your software","Scarica il tuo software"),
            if (r.isManual) Icons.Default.MenuBook else Icons.Default.Download
        ) { openUrl(context, url) }
    }
}

/**
 * Unlock step row. The background, circle colour and icon switch to green with a check when done.
 * Until then, the label is followed by a text button for the action.
 */
@Composable
private fun UnlockStep(done: Boolean, icon: ImageVector, label: String, action: String, onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(if (done) Color(0x2222C55E) else Color(0x0FFFFFFF))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(50))
                .background(if (done) Color(0xFF22C55E) else Color(0x2222D3EE)),
            contentAlignment = Alignment.Center
        ) {
            Icon(if (done) Icons.Default.Check else icon, null, Modifier.size(18.dp),
                tint = if (done) Color(0xFF052E16) else C.cyan)
        }
        Spacer(Modifier.width(10.dp))
        Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // A done step has no button, so its action cannot be triggered again from here.
        if (done) Text(tr("Done","Fatto"), color = Color(0xFF4ADE80), fontWeight = FontWeight.Bold)
        else TextButton(onClick = onAction) {
            Text(action, color = C.cyan, fontWeight = FontWeight.Bold)
        }
    }
}

// Join screen: a top bar, the invite QR block with its copy and share actions,
// and the text around them. Without a signed-in user it links to plain registration.
@Composable
fun JoinScreen() {
    // JoinScreen works with or without a signed-in user. Only the texts and the invite code line
    // depend on the user.
    val nav = LocalNav.current
    val context = LocalContext.current
    val share = LocalShare.current
    // user may be null here, so every use below goes through safe calls or null checks.
    val user = Session.user
    // Signed-in users get their own QR link. Whenever the left side is null, the code builds the
    // registration address instead (with the user's code when signed in), on the site's address
    // when the config has none, so the QR never encodes an empty or relative link. The left side
    // is null without a user and when the link is missing or blank.
    val link = user?.qrLink?.ifBlank { null } ?: shareUrlFor("/register")
    Column(Modifier.fillMaxSize()) {
        // The top bar title is chosen by whether someone is signed in.
        TopBar(
            title = tr(
                if (user != null) "Your invite QR code" else "Join with a QR code",
                if (user != null) "Il tuo QR code di invito" else "Iscriviti con un QR code"
            ),
            onBack = { nav.popBackStack() }
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The referral reward amount comes from Session.config and appears only in the
            // signed-in text.
            Text(
                if (user != null) tr(
                    "Show it from your phone: whoever scans it lands on the registration with your code, and you earn ${Session.config.referralPts} points for every friend who joins.",
                    "Mostralo dal telefono: chi lo scansiona arriva alla registrazione con il tuo codice e tu guadagni ${Session.config.referralPts} punti per ogni amico che si iscrive."
                ) else tr("Scan to sign up for free.", "Scansiona per iscriverti gratis."),
                color = C.muted
            )
            Spacer(Modifier.height(20.dp))
            // The QR sits on a white card with dark text, whatever the app theme's colours are.
            Column(
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BrandLogo(size = 30)
                Spacer(Modifier.height(12.dp))
                // The QR encodes the same link that Copy and Share use below.
                QrCode(content = link, size = 240)
                Spacer(Modifier.height(10.dp))
                Text(
                    tr(
                        "Scan · Sign up free · Download free software",
                        "Scansiona · Iscriviti gratis · Scarica software gratis"
                    ),
                    color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                // The invite code line is shown only to signed-in users.
                if (user != null) {
                    Text(tr("Invite code: ", "Codice invito: ") + user.referralCode,
                        color = Color(0xFF4338CA), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlineButton(
                    tr("Copy link", "Copia link"), Icons.Default.ContentCopy,
                    Modifier.weight(1f)
                ) {
                    // The link goes to the system clipboard with the label "BrileZo link", and a
                    // short toast confirms the copy.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("BrileZo link", link))
                    Toast.makeText(context, tr("Link copied", "Link copiato"), Toast.LENGTH_SHORT).show()
                }
                GradientButton(
                    tr("Share", "Condividi"), Icons.Default.Share,
                    Modifier.weight(1f)
                ) {
                    // The share sheet sends the link with this title in front of it.
                    share(
                        ShareTarget(
                            link,
                            tr("Sign up free on BrileZo — scan or copy this link, and download free software", "Iscriviti gratis a BrileZo — scansiona o copia questo link e scarica software gratis")
                        )
                    )
                }
            }
        }
    }
}
