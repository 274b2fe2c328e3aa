package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.GroupCard
import com.brilezo.app.ui.components.GroupLabel
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.VList
import com.brilezo.app.ui.screens.MenuRow
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

/**
 * Shows [content] only to admin users; everyone else gets an access-denied page.
 */
@Composable
private fun AdminGuard(content: @Composable () -> Unit) {
    val nav = LocalNav.current
    val me = Session.user
    // A missing session user is treated like a non-admin, so signed-out visitors also get the
    // access-denied page instead of the content.
    if (me == null || !me.isAdmin) {
        Column(Modifier.fillMaxSize()) {
            // Back pops this screen, so a denied user returns to wherever they came from.
            TopBar(tr("Access denied", "Accesso negato")) { nav.popBackStack() }
            EmptyBox(Icons.Filled.Lock, tr("You do not have permission to view this page.", "Non hai i permessi per vedere questa pagina."))
        }
    } else content()
}

@Composable
fun AdminHomeScreen() = AdminGuard {
    val nav = LocalNav.current
    // Read during composition, so the badge shows whatever count the session held when this screen
    // last composed.
    val pendingProfiles = Session.pendingProfileCount
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure is swallowed so the menu still renders; the badge keeps the previous count.
        try { Session.refreshPendingProfileCount() } catch (e: Throwable) {}
    }
    Column(Modifier.fillMaxSize()) {
        // Every admin route below is entered from here, so each one also passes through the admin
        // check above.
        TopBar(tr("Admin", "Admin"), { nav.popBackStack() })
        VList(vertical = 14.dp, bottom = 132.dp) {
            // Overview
            item { GroupLabel(tr("OVERVIEW", "PANORAMICA")) }
            item {
                GroupCard {
                    MenuRow(Icons.Filled.Storefront, tr("Marketplace", "Marketplace")) { nav.navigate("adminMarketplace") }
                    MenuRow(Icons.Filled.Handyman, tr("Custom tools", "Custom tools")) { nav.navigate("adminTools") }
                    MenuRow(Icons.Filled.NewReleases, tr("What's New", "What's New")) { nav.navigate("adminWhatsNew") }
                    MenuRow(Icons.Filled.FlashOn, tr("Quick actions", "Quick actions")) { nav.navigate("adminQuickActions") }
                }
            }
            // Users
            item { GroupLabel(tr("USERS", "UTENTI")) }
            item {
                GroupCard {
                    // Only this row carries a badge, fed by the pending count read above.
                    AdminMenu(Icons.Filled.SupervisorAccount, tr("User approvals", "Approvazioni utenti"), pendingProfiles) { nav.navigate("adminApprovals") }
                    MenuRow(Icons.Filled.People, tr("Users", "Utenti")) { nav.navigate("adminUsers") }
                    MenuRow(Icons.Filled.EmojiEvents, tr("Points & admins", "Punti e admin")) { nav.navigate("adminPoints") }
                    MenuRow(Icons.Filled.Groups, tr("Friend groups", "Gruppi di amici")) { nav.navigate("adminGroups") }
                }
            }
            // AI providers
            item { GroupLabel(tr("AI PROVIDERS", "PROVIDER AI")) }
            item {
                GroupCard {
                    MenuRow(Icons.Filled.SmartToy, tr("Model config", "Configurazione modelli")) { nav.navigate("adminModels") }
                    // Provider names are passed as-is, not through tr, so they read the same in
                    // both languages.
                    MenuRow(Icons.Filled.AutoAwesome, "Gemini") { nav.navigate("adminGemini") }
                    MenuRow(Icons.Filled.Bolt, "OpenAI") { nav.navigate("adminOpenAI") }
                    MenuRow(Icons.Filled.Memory, "Anthropic") { nav.navigate("adminAnthropic") }
                    MenuRow(Icons.Filled.Psychology, "DeepSeek") { nav.navigate("adminDeepSeek") }
                    MenuRow(Icons.Filled.Public, "Grok") { nav.navigate("adminGrok") }
                }
            }
            // App & moderation
            item { GroupLabel(tr("APP & MODERATION", "APP E MODERAZIONE")) }
            item {
                GroupCard {
                    MenuRow(Icons.Filled.Paid, tr("Credits & tools", "Crediti e tools")) { nav.navigate("adminCreditsTools") }
                    MenuRow(Icons.Filled.Menu, tr("App menu", "Menu app")) { nav.navigate("adminAppMenu") }
                    MenuRow(Icons.Filled.Notifications, tr("Notifications", "Notifiche")) { nav.navigate("adminNotifications") }
                    MenuRow(Icons.Filled.Newspaper, tr("News", "News")) { nav.navigate("adminNews") }
                    MenuRow(Icons.Filled.Gavel, tr("Moderation", "Moderazione")) { nav.navigate("adminModeration") }
                }
            }
        }
    }
}

/** Menu row with a count badge on the right when [count] is positive. */
@Composable
private fun AdminMenu(icon: ImageVector, text: String, count: Int, onClick: () -> Unit) {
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
