/*
 * Builds the app's informational screens with Jetpack Compose: a menu, a community page, a sponsor
 * request form, a contact form and a donation page. Each screen takes the navigation controller,
 * Android context or share callback from composition locals, and hands clicks to small top-level
 * functions that build a route for go or goAuth, a URL for openUrl or a ShareTarget. The community
 * and sponsor screens load JSON with fetch inside rememberLoad and show it through LoadBox, which
 * also gets a reload callback; their content composables receive the parsed data as parameters.
 * Form input lives in remembered Compose state: a SnapshotStateMap for the sponsor form and
 * separate MutableStates for the contact form. Those same state objects go to submit functions
 * launched in a coroutine scope that the screen remembers. Links and donation methods come from
 * Session.config, so what the menu and donation page open depends on the configuration held there.
 */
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
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.brilezo.app.data.Api
import com.brilezo.app.data.AppConfig
import com.brilezo.app.data.Project
import com.brilezo.app.data.Stats
import com.brilezo.app.data.User
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.go
import com.brilezo.app.ui.goAuth
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.util.openUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.Eyebrow
import com.brilezo.app.ui.components.ProjectGrid
import com.brilezo.app.ui.components.StatTile
import com.brilezo.app.util.shortNum
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.SponsorPackage
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.KeyboardType
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.Panel
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Check
import kotlinx.coroutines.launch
import android.widget.Toast
import com.brilezo.app.ui.components.OutlineButton
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Payments
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.localShare
import com.brilezo.app.util.copyText

/**
 * Draws a TopBar above one scrolling column of grouped rows. Each row's lambda either calls
 * nav.navigate with a bare route or calls one of the moreScreen helpers below.
 */
@Composable
fun MoreScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val onShare = LocalShare.current
    // Read from Session.config during composition and passed to the site, privacy and terms
    // handlers, so they open the URLs held at the last recomposition.
    val config = Session.config
    // The scope belongs to this composable, so a config refresh launched by the language row is
    // cancelled if the menu leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Menu", "Menu"), { nav.popBackStack() })
        // verticalScroll comes before padding, so the 16 dp inset applies to the scrolled content;
        // the other screens here use the same order.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            BrandLogo(40)
            Spacer(Modifier.height(10.dp))
            // Pannello amministratore: visibile solo agli admin.
            if (Session.user?.isAdmin() == true)
                // The comparison is == true because Session.user is nullable: a signed-out session
                // (null) and a non-admin user both skip this row.
                MenuRow(Icons.Default.Shield, tr("Admin panel", "Pannello admin"), C.Magenta) { nav.navigate("admin") }
            SectionTitle(tr("Explore", "Esplora"))
            // Uses nav.navigate with the bare route "projects", while moreScreenOpenAllProjects
            // builds the full query form through go.
            MenuRow(Icons.Default.Layers, tr("All projects", "Tutti i progetti")) { nav.navigate("projects") }
            // Category rows pass a key as the cat argument of the projects route, for example
            // "projects?cat=game". The key must match a category key of /config.
            MenuRow(Icons.Default.SportsEsports, tr("Games", "Giochi")) { moreScreenOpenGames(nav) }
            // Apps and ebooks differ from games only in the cat value that their helpers put into
            // the route.
            MenuRow(Icons.Default.PhoneAndroid, "App") { moreScreenOpenApps(nav) }
            MenuRow(Icons.Default.MenuBook, "Ebook Kindle") { moreScreenOpenEbooks(nav) }
            // Templates keep cat empty and set template=1 instead of choosing a category.
            MenuRow(Icons.Default.Code, tr("Demo templates", "Template demo")) { moreScreenOpenTemplates(nav) }
            SectionTitle("Community")
            MenuRow(Icons.Default.EmojiEvents, tr("Community and leaderboard", "Community e classifica")) { moreScreenOpenCommunity(nav) }
            MenuRow(Icons.Default.CardGiftcard, tr("Rewards", "Premi")) { moreScreenOpenRewards(nav) }
            MenuRow(Icons.Default.MenuBook, tr("Free manuals", "Manuali gratis")) { moreScreenOpenManuals(nav) }
            MenuRow(Icons.Default.QrCode, tr("Invite with QR", "Invita con QR")) { moreScreenOpenJoin(nav) }
            // Shares the site root link; DonateScreen's shareApp builds an identical target.
            MenuRow(Icons.Default.Share, tr("Share BrileZo", "Condividi BrileZo")) { moreScreenShare(onShare) }
            SectionTitle(tr("Support us", "Sostienici"))
            MenuRow(Icons.Default.VolunteerActivism, tr("Donate", "Dona"), C.Pink) { nav.navigate("donate") }
            MenuRow(Icons.Default.Campaign, tr("Become a sponsor", "Diventa sponsor")) { nav.navigate("sponsor") }
            // Tickets, rewards and manuals go through goAuth, not go.
            MenuRow(Icons.Default.ConfirmationNumber, tr("Support tickets", "Ticket assistenza")) { moreScreenOpenTickets(nav) }
            MenuRow(Icons.Default.Email, tr("Contact", "Contatti")) { nav.navigate("contact") }
            MenuRow(Icons.Default.Person, tr("About the creator", "Chi sono")) { nav.navigate("about") }
            SectionTitle(tr("Info", "Info"))
            // The label names the current language, not the one a click switches to: in Italian it
            // reads "Lingua: Italiano".
            MenuRow(Icons.Default.Language, tr("Language: ", "Lingua: ") + if (L10n.isIt()) "Italiano" else "English") {
                // setLang runs first and returns before the refresh coroutine is launched, so the
                // refresh always follows the switch.
                moreScreenToggleLang(context)
                // Labels that come with /config (categories, packages) are read again in the new language.
                scope.launch { refreshSettingsConfig() }
            }
            // The site link has a fallback (see moreScreenOpenSite); privacy and terms do not.
            MenuRow(Icons.Default.Public, tr("Open the website", "Apri il sito web")) { moreScreenOpenSite(context, config) }
            // Privacy and terms open the links of /config.
            MenuRow(Icons.Default.PrivacyTip, "Privacy") { moreScreenOpenPrivacy(context, config) }
            MenuRow(Icons.Default.Description, tr("Terms of use", "Termini d'uso")) { moreScreenOpenTerms(context, config) }
            Spacer(Modifier.height(20.dp))
            Text("BrileZo 1.1 · © Marco Bellini", modifier = Modifier.align(Alignment.CenterHorizontally), color = C.Muted, fontSize = 11.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Click handlers of the more screen.

internal fun moreScreenBack(nav: NavHostController) {
    nav.popBackStack()
}

internal fun moreScreenOpenAdmin(nav: NavHostController) {
    go(nav, "admin")
}

internal fun moreScreenOpenAllProjects(nav: NavHostController) {
    // An empty cat, template=0 and an empty q form the unfiltered list route. Each category helper
    // changes only cat, and the templates helper changes only template.
    go(nav, "projects?cat=&template=0&q=")
}

internal fun moreScreenOpenGames(nav: NavHostController) {
    // Example: the games row builds "projects?cat=game&template=0&q=".
    go(nav, "projects?cat=game&template=0&q=")
}

internal fun moreScreenOpenApps(nav: NavHostController) {
    go(nav, "projects?cat=app&template=0&q=")
}

internal fun moreScreenOpenEbooks(nav: NavHostController) {
    go(nav, "projects?cat=ebook&template=0&q=")
}

internal fun moreScreenOpenTemplates(nav: NavHostController) {
    // Example: the templates row builds "projects?cat=&template=1&q=".
    go(nav, "projects?cat=&template=1&q=")
}

internal fun moreScreenOpenCommunity(nav: NavHostController) {
    go(nav, "community")
}

internal fun moreScreenOpenRewards(nav: NavHostController) {
    // Routes opened through goAuth instead of go: rewards, manuals and tickets.
    goAuth(nav, "rewards")
}

internal fun moreScreenOpenManuals(nav: NavHostController) {
    goAuth(nav, "manuals")
}

internal fun moreScreenOpenJoin(nav: NavHostController) {
    go(nav, "join")
}

internal fun moreScreenShare(share: (ShareTarget) -> Unit) {
    // shareUrlFor builds the link for path "/", and the app name is the share title.
    share(ShareTarget(shareUrlFor("/"), "BrileZo"))
}

internal fun moreScreenOpenDonate(nav: NavHostController) {
    go(nav, "donate")
}

internal fun moreScreenOpenSponsor(nav: NavHostController) {
    go(nav, "sponsor")
}

internal fun moreScreenOpenTickets(nav: NavHostController) {
    goAuth(nav, "tickets")
}

internal fun moreScreenOpenContact(nav: NavHostController) {
    go(nav, "contact")
}

internal fun moreScreenOpenAbout(nav: NavHostController) {
    go(nav, "about")
}

// Switches between Italian and English.
internal fun moreScreenToggleLang(context: Context) {
    // Only L10n.isIt() decides the switch: Italian becomes "en", and any other current language
    // becomes "it".
    Session.setLang(context, if (L10n.isIt()) "en" else "it")
}

// Falls back to the API site when no web URL is configured.
internal fun moreScreenOpenSite(context: Context, config: AppConfig) {
    // ifBlank also covers whitespace: a webUrl of "   " opens Api.siteUrl, while any non-blank
    // value is opened unchanged.
    openUrl(context, config.webUrl.ifBlank { Api.siteUrl })
}

internal fun moreScreenOpenPrivacy(context: Context, config: AppConfig) {
    // No fallback here: the configured string goes to openUrl as it is, blank or not, and the same
    // holds for termsUrl.
    openUrl(context, config.privacyUrl)
}

internal fun moreScreenOpenTerms(context: Context, config: AppConfig) {
    openUrl(context, config.termsUrl)
}

/**
 * Loads /community through rememberLoad with a Unit key and shows it through LoadBox. The parsed
 * Triple is all that CommunityContent receives.
 */
@Composable
fun CommunityScreen() {
    val nav = localNav.current
    val (data, reload) = rememberLoad(Unit) {
        // stats is read with getJSONObject, the required form, while leaders and projects use
        // optJSONArray. A response without those arrays therefore hands null to User.list and
        // Project.list.
        fetch("/community").map { json ->
            Triple(Stats(json.getJSONObject("stats")), User.list(json.optJSONArray("leaders")), Project.list(json.optJSONArray("projects")))
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar("Community", { nav.popBackStack() })
        LoadBox(data, reload) { CommunityContent(nav, it) }
    }
}

/** Community tab body: stats, leaderboard and projects shared by the community. */
@Composable
private fun CommunityContent(controller: NavHostController, data: Triple<Stats, List<User>, List<Project>>) {
    // The destructuring follows the order of the Triple built in CommunityScreen: stats, leaders,
    // projects.
    val (stats, leaders, projects) = data
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        Eyebrow(tr("Free community", "Community gratuita"))
        Text(
            tr(
                "Makers, students and curious people who share free projects. Nobody pays, everyone contributes.",
                "Maker, studenti e curiosi che condividono progetti gratuiti. Nessuno paga, tutti contribuiscono."
            ),
            Modifier.padding(vertical = 8.dp),
            color = C.muted
        )
        // Three tiles of equal weight split the row width evenly. Each reads its count from stats
        // by key and formats it with shortNum.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile(Icons.Default.Groups, shortNum(stats["members"]), tr("Members", "Iscritti"), Modifier.weight(1f))
            StatTile(Icons.Default.Layers, shortNum(stats["projects"]), tr("Projects", "Progetti"), Modifier.weight(1f))
            StatTile(Icons.Default.Visibility, shortNum(stats["pageviews"]), tr("Visits", "Visite"), Modifier.weight(1f))
        }
        SectionTitle(tr("Leaderboard", "Classifica"), Icons.Default.EmojiEvents)
        // With no leaders only this line appears; the loop below then draws nothing.
        if (leaders.isEmpty()) Text(tr("Be the first in the leaderboard!", "Sii il primo in classifica!"), color = C.muted)
        // A leader's rank is its list position, so the order of the "leaders" array in the
        // response is the order shown; nothing here sorts it.
        leaders.forEachIndexed { i, u ->
            Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                // Highlight the top three places
                val badge = when (i) {
                    0 -> C.amber
                    1 -> Color(0xFFCBD5E1)
                    2 -> Color(0xFFFDBA74)
                    else -> C.panel2
                }
                // Example: the fifth leader has i = 4, so the badge uses C.panel2, shows "5" and
                // draws the number in C.text. Indexes 0 to 2 get their fixed badge colours and
                // black text.
                Box(
                    Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(badge),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "${i + 1}",
                        color = if (i < 3) Color.Black else C.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Avatar receives the name as well as the URL, at 34 dp.
                Avatar(u.name, u.avatarUrl, 34)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(u.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        tr("${u.invited} friends invited", "${u.invited} amici invitati"),
                        color = C.muted,
                        fontSize = 11.sp
                    )
                }
                // Points are shown as received, without shortNum.
                Text("${u.points} pt", fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(color = C.line)
        }
        // Unlike the leaderboard, an empty project list hides the whole section, including its
        // heading.
        if (projects.isNotEmpty()) {
            SectionTitle(tr("Projects from the community", "Progetti della community"), Icons.Default.Groups)
            ProjectGrid(projects) { communityScreenOpenProject(controller, it) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Example: a project with slug "robot-arm" opens the route "project/robot-arm".
 */
fun communityScreenOpenProject(controller: NavHostController, project: Project) = go(controller, "project/${project.slug}")

/**
 * Loads sponsors and packages once, keeps the form state above LoadBox and passes everything to
 * SponsorFormContent.
 */
@Composable
fun SponsorScreen() {
    val controller = localNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both arrays are read with optJSONArray, and the result is a Pair of sponsor list and package
    // list.
    val (load, reload) = rememberLoad(Unit) {
        fetch("/sponsors").map { obj ->
            Sponsor.list(obj.optJSONArray("sponsors")) to SponsorPackage.list(obj.optJSONArray("packages"))
        }
    }
    // Remembered outside LoadBox, so typed values survive recomposition and a reload of the
    // sponsor data. Only sponsor_type and package start with values; other keys are absent until
    // first edited, which is why readers fall back with ?: "".
    val form = remember { mutableStateMapOf(
        "sponsor_type" to "company",
        "package" to "custom",
    ) }
    // privacy and sending are separate MutableStates outside the form map, so the form body and
    // the submit handler read and write the same objects.
    val privacy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Become a sponsor", "Diventa sponsor"), onBack = { controller.popBackStack() })
        // The Pair is destructured and rebuilt with `to` before it is passed on.
        LoadBox(load, reload) { (sponsors, packages) ->
            SponsorFormContent(form, scope, context, controller, privacy, sending, sponsors to packages)
        }
    }
}

// Form body of the sponsor screen: package cards, contact fields and the send button.
@Composable
fun SponsorFormContent(
    form: SnapshotStateMap<String, String>, scope: CoroutineScope, ctx: Context,
    nav: NavHostController, privacy: MutableState<Boolean>, sending: MutableState<Boolean>,
    lists: Pair<List<Sponsor>, List<SponsorPackage>>
) {
    // sponsors feeds the sponsor strip; sponsorPackages feeds both the package cards and the
    // package dropdown.
    val (sponsors, sponsorPackages) = lists
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Eyebrow(tr("Sponsors & advertising", "Sponsor e pubblicità"))
        Text(tr("Support a free community and get noticed", "Sostieni una community gratuita e fatti notare"),
            style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 6.dp))
        Text(
            tr(
                "Companies, professionals, private individuals, schools and associations: with a sponsorship you help keep BrileZo free and you reach makers, students and tech enthusiasts.",
                "Aziende, professionisti, privati, scuole e associazioni: con una sponsorizzazione aiutate BrileZo a restare gratuito e raggiungete maker, studenti e appassionati di tecnologia."
            ), color = C.muted
        )

        SectionTitle(tr("Packages", "Pacchetti"), Icons.Default.WorkspacePremium)
        sponsorPackages.forEach { sp ->
            val col = when (sp.key) { "bronze" -> Color(0xFFFDBA74); "silver" -> Color(0xFFE2E8F0); "gold" -> C.amber; else -> Color(0xFFA5B4FC) }
            Panel(
                Modifier.padding(bottom = 10.dp), border = col.copy(alpha = .5f), onClick = { form["package"] = sp.key }
            ) {
                Text(sp.name, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = col)
                Text(sp.desc, color = C.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Each item string of the package becomes one row with a check icon tinted in the
                // card colour.
                sp.items.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = col, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp))
                        Text(item, fontSize = 13.sp)
                    }
                }
            }
        }
        Text(tr("Prices on request, tailored to your needs.", "Prezzi su richiesta, su misura per le tue esigenze."), color = C.muted, fontSize = 12.sp)

        // The strip is only composed when at least one sponsor came back.
        if (sponsors.isNotEmpty()) { SponsorStrip(sponsors) }

        SectionTitle(tr("Contact us", "Contattaci"), Icons.Default.Email)
        // The stored value is the option key (company, private, association, other); only the
        // labels are translated, so a language switch does not change the stored choice.
        Dropdown(
            tr("You are", "Sei"),
            listOf("company" to tr("Company", "Azienda"), "private" to tr("Private individual", "Privato"),
                "association" to tr("Association / School", "Associazione / Scuola"), "other" to tr("Other", "Altro")),
            form["sponsor_type"] ?: "company",
            { form["sponsor_type"] = it }
        )
        // "custom" is always the first option, followed by one option per package. Example:
        // packages with keys bronze and gold give options custom, bronze, gold. With no packages
        // only custom remains.
        Dropdown(
            tr("Package of interest", "Pacchetto di interesse"),
            listOf("custom" to tr("Not sure / custom", "Non so / su misura")) + sponsorPackages.map { it.key to it.name },
            form["package"] ?: "custom",
            { form["package"] = it }
        )
        // Each field writes straight into the form map under its own key; the whole map later goes
        // to the submit handler.
        Field(form["name"] ?: "", { form["name"] = it }, tr("Name and surname *", "Nome e cognome *"))
        Field(form["company"] ?: "", { form["company"] = it }, tr("Company / organization", "Azienda / organizzazione"))
        Field(form["email"] ?: "", { form["email"] = it }, "Email *", keyboardType = KeyboardType.Email)
        Field(form["phone"] ?: "", { form["phone"] = it }, tr("Phone", "Telefono"), keyboardType = KeyboardType.Phone)
        // The message field is multiline and at least 4 lines tall.
        Field(form["message"] ?: "", { form["message"] = it }, tr("Message *", "Messaggio *"), singleLine = false, minLines = 4)
        // The privacy choice is kept in its own state, not in the form map, and goes to the submit
        // handler separately.
        CheckRow(privacy.value, { privacy.value = it },
            tr("I have read the privacy policy", "Ho letto l'informativa privacy"))
        // The button's loading look follows sending.value, which onSponsorSubmitClicked sets
        // before the request starts.
        GradientButton(tr("Send request", "Invia richiesta"), Icons.Default.Send, Modifier.fillMaxWidth(), loading = sending.value) {
            onSponsorSubmitClicked(scope, sending, form, privacy, ctx, nav)
        }
        Spacer(Modifier.height(30.dp))
    }
}

// Panel content for one sponsor package: name, description and a checked list of its items.
@Composable
private fun sponsorPackageContent(sp: SponsorPackage, typeColor: Color, scope: ColumnScope) {
    // Runs its content inside the ColumnScope it receives. It draws the same name, description and
    // item list as the inline package cards, but with green check icons instead of the card
    // colour.
    scope.apply {
        Text(sp.name, color = typeColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(sp.desc, fontSize = 13.sp, color = C.muted, modifier = Modifier.padding(vertical = 4.dp))
        sp.items.forEach { item ->
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = C.green); Spacer(Modifier.width(6.dp))
                Text(item, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Each of these setters writes one key of the form map, using the same keys as the sponsor form's
 * fields and dropdowns.
 */
private fun setSponsorType(values: SnapshotStateMap<String, String>, next: String) {
    values["sponsor_type"] = next
}

private fun setSponsorPackage(values: SnapshotStateMap<String, String>, next: String) {
    values["package"] = next
}

private fun setSponsorName(values: SnapshotStateMap<String, String>, next: String) {
    values["name"] = next
}

private fun setSponsorCompany(values: SnapshotStateMap<String, String>, next: String) {
    values["company"] = next
}

private fun setSponsorEmail(values: SnapshotStateMap<String, String>, next: String) {
    values["email"] = next
}

private fun setSponsorPhone(values: SnapshotStateMap<String, String>, next: String) {
    values["phone"] = next
}

private fun setSponsorMessage(values: SnapshotStateMap<String, String>, next: String) {
    values["message"] = next
}

/**
 * Writes a Boolean into the given state, such as the privacy flag.
 */
private fun onSponsorFlagToggled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onSponsorSubmitClicked(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    values: SnapshotStateMap<String, String>,
    privacy: MutableState<Boolean>,
    context: Context,
    navController: NavHostController
) {
    // loading turns true before the coroutine starts, so the button shows its loading state on the
    // same click. The same state object is also handed to submitSponsorRequest.
    loading.value = true
    scope.launch {
        submitSponsorRequest(values, privacy, context, navController, loading)
    }
}

/**
 * Contact form: four text fields and a privacy check, each kept in a remembered MutableState. A
 * delegated var is used for reading and writing in the UI.
 */
@Composable fun ContactScreen() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val u = Session.user
    // Name and email are prefilled from the signed-in user, or empty when there is none. Because
    // the value is remembered, later changes to Session.user do not refill the fields.
    val nameS = remember { mutableStateOf(u?.name ?: "") }; var name by nameS
    val emailS = remember { mutableStateOf(u?.email ?: "") }; var email by emailS
    val companyS = remember { mutableStateOf("") }; var company by companyS
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    val privacyS = remember { mutableStateOf(false) }; var privacy by privacyS
    // The State objects (nameS and so on) are kept next to their delegates because submitContact
    // takes the state holders, not the current strings.
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Write to us", "Scrivici"), { nav.popBackStack() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                                     Text(
                tr("Questions, proposals, collaborations or custom projects. For technical problems use the support tickets.",
                   "Domande, proposte, collaborazioni o progetti su misura. Per problemi tecnici usa i ticket di assistenza."),
                color = C.muted, modifier = Modifier.padding(bottom = 12.dp)
            )
            Field(name, { name = it }, tr("Name and surname *", "Nome e cognome *"))
            Field(email, { email = it }, "Email *", keyboardType = KeyboardType.Email)
            Field(company, { company = it }, tr("Company (optional)", "Azienda (facoltativo)"))
            Field(msg, { msg = it }, tr("Message *", "Messaggio *"), singleLine = false, minLines = 5)
            // The privacy flag is passed to submitContact like the other fields.
            CheckRow(privacy, { privacy = it }, tr("I have read the privacy policy", "Ho letto l'informativa privacy"))
            GradientButton(tr("Send", "Invia"), Icons.Filled.Send, Modifier.fillMaxWidth(),
                loading = busy
            ) {
                // busy is set inside the coroutine, then submitContact runs with the same state
                // holders the fields write to.
                scope.launch {
                    busy = true
                    try {
                        // POST /contact; the server's message is shown.
                        // After success the user returns to the previous screen.
                        submitContact(nameS, emailS, companyS, msgS, privacyS, ctx, nav, busyS)
                    } catch (e: Exception) {
                        // The exception's message is shown when present. Example: an exception
                        // with a null message shows "Error sending" (or "Errore invio" in
                        // Italian).
                        Toast.makeText(ctx, e.message ?: tr("Error sending", "Errore invio"), Toast.LENGTH_LONG).show()
                    }
                    // Reached after a normal return and after a caught exception, so in both cases
                    // the button leaves its loading state.
                    busy = false
                }
            }
            Spacer(Modifier.height(12.dp))
            // Sponsorship requests go to the sponsor screen instead of this form.
            OutlineButton(tr("Are you a company? Become a sponsor", "Sei un'azienda? Diventa sponsor"), Icons.Filled.Campaign,
                Modifier.fillMaxWidth()) { openSponsor(nav) }
        }
    }
}

// Donate screen: configured donation methods, then other free ways to help.
@Composable
fun DonateScreen() {
    // Lists the donation methods from the config's donate map, then links to other ways to help.
    val nav = localNav.current
    val context = LocalContext.current
    val share = localShare.current
    // donate is a map read from Session.config. Each method below appears only when its key is
    // present.
    val donate = Session.config.donate

    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Support BrileZo", "Sostieni BrileZo"), { donateScreenBack(nav) })
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.VolunteerActivism, null, Modifier.size(56.dp), tint = C.pink)
            Text(
                tr("BrileZo is and will remain free for everyone. Donations cover hosting, domain and the time to create new free software. Even a coffee makes a difference!",
                    "BrileZo \u00e8 e rester\u00e0 gratuito per tutti. Le donazioni coprono hosting, dominio e il tempo per creare nuovo software gratuito. Anche un caff\u00e8 fa la differenza!"),
                modifier = Modifier.padding(vertical = 12.dp), color = C.muted
            )

            // Buttons appear in a fixed order: PayPal (the only gradient button), Ko-fi, Buy Me a
            // Coffee, then the bank transfer panel.
            donate["paypal_url"]?.let { url ->
                GradientButton(tr("Donate with PayPal", "Dona con PayPal"), Icons.Default.Payments,
                    Modifier.fillMaxWidth()) { openUrl(context, url) }
                Spacer(Modifier.height(10.dp))
            }
            donate["kofi_url"]?.let { url ->
                OutlineButton("Ko-fi", Icons.Default.Coffee, Modifier.fillMaxWidth()) { openUrl(context, url) }
                Spacer(Modifier.height(10.dp))
            }
            donate["buymeacoffee_url"]?.let { url ->
                OutlineButton("Buy Me a Coffee", Icons.Default.Coffee, Modifier.fillMaxWidth()) { openUrl(context, url) }
                Spacer(Modifier.height(10.dp))
            }
            // The IBAN value is passed to the panel along with the whole map, so the panel can
            // also read the holder.
            donate["iban"]?.let { iban ->
                Panel { bankTransferPanel(donate, iban, context) }
            }

            // This note depends only on the map being empty. Example: a map holding only
            // "iban_holder" shows neither a method nor this note.
            if (donate.isEmpty()) {
                InfoNote(tr("Donation methods will be available soon.", "I metodi di donazione saranno disponibili a breve."))
            }

            SectionTitle(tr("Other free ways to help", "Altri modi gratuiti per aiutare"))
            MenuRow(Icons.Default.Share, tr("Tell your friends about BrileZo", "Parla di BrileZo ai tuoi amici")) {
                // The link carries the user's referral code.
                shareApp(share)
            }
            // Opens the same unfiltered project list route as the menu's all-projects helper.
            MenuRow(Icons.Default.Favorite, tr("Leave a like on the projects you enjoy", "Lascia un mi piace ai progetti che ti piacciono"), C.pink) { openProjects(nav) }
            MenuRow(Icons.Default.Campaign, tr("Your company can become a sponsor", "La tua azienda pu\u00f2 diventare sponsor")) { openSponsor(nav) }
        }
    }
}

fun donateScreenBack(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * openPayPalUrl, openKofiUrl and openBuyMeACoffeeUrl each pass the URL straight to openUrl;
 * DonateScreen's buttons call openUrl directly.
 */
fun openPayPalUrl(context: Context, url: String) {
    openUrl(context, url)
}

fun openKofiUrl(context: Context, url: String) {
    openUrl(context, url)
}

fun openBuyMeACoffeeUrl(context: Context, url: String) {
    openUrl(context, url)
}

// Bank transfer panel: optional account holder, the IBAN and a button to copy it.
@Composable
fun ColumnScope.bankTransferPanel(donate: Map<String, String>, iban: String, context: Context) {
    // As a ColumnScope extension, its texts and button stack in whatever column the caller
    // composes them in.
    Text(
        text = tr("Bank transfer", "Bonifico bancario"),
        fontWeight = FontWeight.Bold
    )
    // The holder line appears only when donate has an "iban_holder" entry; otherwise nothing
    // takes its place.
    val ibanHolder = donate["iban_holder"]
    if (ibanHolder != null) {
        Text(
            text = ibanHolder,
            color = C.muted
        )
    }
    // The IBAN is drawn in C.cyan with 6 dp of vertical padding, between the holder line and the
    // copy button.
    Text(
        text = iban,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
        color = C.cyan
    )
    // The button copies the same iban shown above it, so copied and displayed IBAN always
    // match.
    OutlineButton(
        text = tr("Copy IBAN", "Copia IBAN"),
        icon = Icons.Default.ContentCopy,
        onClick = { copyText(context, iban) }
    )
}

/**
 * Builds the same root-link ShareTarget as moreScreenShare.
 */
fun shareApp(share: (ShareTarget) -> Unit) {
    share(ShareTarget(shareUrlFor("/"), "BrileZo"))
}

fun openProjects(controller: NavHostController) {
    // Same route string as moreScreenOpenAllProjects.
    go(controller, "projects?cat=&template=0&q=")
}

fun openSponsor(controller: NavHostController) {
    // Used by both the contact form and the donation page to reach the sponsor screen through go.
    go(controller, "sponsor")
}
