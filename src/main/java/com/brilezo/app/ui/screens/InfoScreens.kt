package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.LocalShare
import com.brilezo.app.ui.components.BrandLogo
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.L10n
import com.brilezo.app.util.tr

/**
 * Top-level menu screen. It reads navigation, the share handler and the context from composition
 * locals, so it must be hosted where LocalNav and LocalShare are provided.
 */
@Composable
fun MoreScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val onShare = LocalShare.current
    val config = Session.config
    Column(Modifier.fillMaxSize()) {
        // The back action pops this screen off the navigation stack.
        TopBar(tr("Menu", "Menu"), { nav.popBackStack() })
        // The menu scrolls so that rows below the screen edge stay reachable on small displays.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            BrandLogo(40)
            Spacer(Modifier.height(10.dp))
            // Pannello amministratore: visibile solo agli admin.
            if (Session.user?.isAdmin() == true)
                MenuRow(Icons.Default.Shield, tr("Admin panel", "Pannello admin"), C.Magenta) { nav.navigate("admin") }
            SectionTitle(tr("Explore", "Esplora"))
            MenuRow(Icons.Default.Layers, tr("All projects", "Tutti i progetti")) { nav.navigate("projects") }
            // Category rows pass a key in the route, for example "categories/game_console". The
            // key must match what the categories destination expects.
            MenuRow(Icons.Default.SportsEsports, tr("Games", "Giochi")) { nav.navigate("categories/game_console") }
            // This label and the Ebook label skip tr, so they read the same in both languages.
            MenuRow(Icons.Default.PhoneAndroid, "App") { nav.navigate("categories/app") }
            MenuRow(Icons.Default.MenuBook, "Ebook Kindle") { nav.navigate("categories/ebook") }
            MenuRow(Icons.Default.Code, tr("Demo templates", "Template demo")) { nav.navigate("templates") }
            SectionTitle("Community")
            MenuRow(Icons.Default.EmojiEvents, tr("Community and leaderboard", "Community e classifica")) { nav.navigate("leaderboard") }
            MenuRow(Icons.Default.CardGiftcard, tr("Rewards", "Premi")) { nav.navigate("rewards") }
            MenuRow(Icons.Default.MenuBook, tr("Free manuals", "Manuali gratis")) { nav.navigate("free-ebooks") }
            MenuRow(Icons.Default.QrCode, tr("Invite with QR", "Invita con QR")) { nav.navigate("qr-invite") }
            // Sharing goes through the LocalShare handler instead of a navigation route.
            MenuRow(Icons.Default.Share, tr("Share BrileZo", "Condividi BrileZo")) { onShare(ShareTarget.App) }
            SectionTitle(tr("Support us", "Sostienici"))
            MenuRow(Icons.Default.VolunteerActivism, tr("Donate", "Dona"), C.Pink) { nav.navigate("donate") }
            MenuRow(Icons.Default.Campaign, tr("Become a sponsor", "Diventa sponsor")) { nav.navigate("sponsor") }
            MenuRow(Icons.Default.ConfirmationNumber, tr("Support tickets", "Ticket assistenza")) { nav.navigate("tickets") }
            MenuRow(Icons.Default.Email, tr("Contact", "Contatti")) { nav.navigate("contact") }
            MenuRow(Icons.Default.Person, tr("About the creator", "Chi sono")) { nav.navigate("about") }
            SectionTitle(tr("Info", "Info"))
            // The label names the language currently in use, not the one a tap switches to.
            MenuRow(Icons.Default.Language, tr("Language: ", "Lingua: ") + if (L10n.isIt()) "Italiano" else "English") {
                L10n.toggle(context)
            }
            MenuRow(Icons.Default.Public, tr("Open the website", "Apri il sito web")) { ExtLinks.open(context, config.siteUrl) }
            // trimEnd('/') keeps a single slash whether or not siteUrl ends with one. A base
            // ending in "/" still yields ".../it/privacy.html". The path is always the "it" page,
            // whatever the UI language.
            MenuRow(Icons.Default.PrivacyTip, "Privacy") { ExtLinks.open(context, "${config.siteUrl.trimEnd('/')}/it/privacy.html") }
            MenuRow(Icons.Default.Description, tr("Terms of use", "Termini d'uso")) { ExtLinks.open(context, "${config.siteUrl.trimEnd('/')}/it/termini.html") }
            Spacer(Modifier.height(20.dp))
            Text("BrileZo 1.1 · © Marco Bellini", modifier = Modifier.align(Alignment.CenterHorizontally), color = C.Muted, fontSize = 11.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}
