package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.brilezo.app.data.ContactMessage
import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.User
import com.brilezo.app.data.action
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.sendEmail
import com.brilezo.app.util.toast
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Builds the admin dashboard screen and the refresh icon it reuses, both as composable lambdas
 * held in an object. The screen fetches one JSON payload from the admin dashboard endpoint through
 * rememberLoad, which returns the load state and a reload callback. The top bar's refresh button
 * and LoadBox's retry share that one callback. The JSON that LoadBox supplies is drawn by
 * AdminDashboard: stat panels, visits, top pages, the menu with counters and pending projects.
 */
/**
 * Both lambdas are created once, when the object initializes. adminDashboard only reads
 * refreshIcon when it composes, so the order of the two declarations does not matter.
 */
object AdminComposables {

    /**
     * Admin dashboard screen: top bar with back and reload, then the loaded dashboard.
     */
    internal val adminDashboard: @Composable () -> Unit = {

        val nav = LocalNav.current


        val (load, reload) = rememberLoad(Unit) { fetch("/admin/dashboard") }

        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {

            // LocalNav is read at the top of the lambda because a CompositionLocal can only be
            // read during composition, not inside the plain onBack callback.
            TopBar(
                title = tr("Admin panel", "Pannello admin"),
                onBack = { nav.popBackStack() },
                actions = {
                    IconButton(onClick = reload, content = refreshIcon)
                }
            )

            // LoadBox gets the load state and the same reload callback for its retry action. Its
            // content lambda receives the JSON object the dashboard is drawn from.
            LoadBox(load, onRetry = reload) { json -> AdminDashboard(nav, reload, json) }

        }

    }


    /**
     * Refresh icon shown inside the top bar's reload button.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, null)
    }

    /*
     * The composables of the admin project and user screens, as functions on this object.
     * The users screen keeps two strings: the text being typed and the query last submitted. Only the
     * Search button copies the first into the second, and the request reads the submitted value, so
     * typing alone never changes what is fetched. Project list content is given a reload callback that
     * it hands to every row.
     */
    /**
     * Kept in a field, so the IconButton receives the same content lambda instance each time it is
     * composed.
     */
    private val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, null) }

    // Top bar action of the projects screen: opens the editor for a new project.
    @Composable
    fun NewProjectAction(controller: NavHostController, topBar: RowScope) {
        IconButton(onClick = { go(controller, "admin/project?id=0") }, content = addIcon)
    }

    fun onProjectStatusSelected(state: MutableState<String>, it: String) {
        setProjectStatus(state, it)
    }

    fun onProjectQueryChange(state: MutableState<String>, it: String) {
        setProjectQuery(state, it)
    }

    // Copies the typed search text into the submitted query.
    fun submitProjectSearch(
        input: MutableState<String>,
        submitted: MutableState<String>
    ) {
        // The typed value is read first, then written into the submitted state. The field's later
        // edits do not touch submitted until Search is pressed again.
        setSubmittedProjectQuery(submitted, readQuery(input))
    }

    @Composable
    fun ProjectList(reload: () -> Unit, list: List<Project>) {
        // With an empty list the placeholder is shown and the loop below runs zero times, so no
        // rows follow it.
        if (list.isEmpty()) {
            EmptyBox(Icons.Default.Inbox, tr("No projects.", "Nessun progetto."))
        }
        for (project in list) {
            // Every row gets the same reload callback, so any row can refresh the whole list.
            AdminProjectRow(project, reload)
        }
    }

    // Users screen: search field plus the list of matching users.
    @Composable
    fun UsersScreen() {
        val controller = LocalNav.current
        // query follows the text field. submitted holds the value last searched for. Both start
        // empty.
        val query = remember { mutableStateOf("") }
        val submitted = remember { mutableStateOf("") }
        // Both the rememberLoad argument and the q parameter come from submitted, never from
        // query. On first display q is an empty string. After typing "ann" and pressing Search,
        // the request carries q=ann.
        val (load, reload) = rememberLoad(readSubmitted(submitted)) {
            fetch("/admin/users", mapOf("q" to readSubmitted(submitted)))
                .map { User.list(it.optJSONArray("users")) }
        }
        Column(Modifier.fillMaxSize()) {
            TopBar(tr("Users and points", "Utenti e punti"), { controller.popBackStack() })
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Field(
                    readQuery(query),
                    { setUserQuery(query, it) },
                    tr("Name, email or invite code", "Nome, email o codice invito")
                )
                OutlineButton(
                    tr("Search", "Cerca"),
                    Icons.Default.Search,
                    onClick = { setSubmittedUserQuery(submitted, readQuery(query)) }
                )
                Spacer(Modifier.height(10.dp))
                // The loaded users are rendered together with the navigation controller.
                LoadBox(load, reload) { list ->
                    UserList(controller, list)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    private fun readQuery(state: MutableState<String>): String {
        // Reading value during composition subscribes the caller to this state, so a change
        // recomposes it.
        return state.value
    }

    private fun readSubmitted(state: MutableState<String>): String {
        return state.value
    }

    /*
     * Small functions of the admin screens: one lays out a sponsor's logo, labels and counts in a
     * row, one draws a red delete icon, and the rest write a string into a MutableState.
     */
    // Sponsor summary row: logo, name with tier/type/status, and view/click counts.
    @JvmStatic
    @Composable
    internal fun SponsorRow(
      sponsor: Sponsor,
      panelScope: ColumnScope
    ) {
      // Vertical centering lines up the 44dp logo, the two text lines and the count column on one
      // axis.
      Row(verticalAlignment = Alignment.CenterVertically) {
        val logoUrl = sponsor.logoUrl
        // With a null logoUrl no image is drawn, but the spacer below still adds 10dp, so the name
        // starts 10dp from the row's edge.
        if (logoUrl != null) {
          // ContentScale.Fit keeps the whole logo inside the 44×44dp box, and the clip rounds its
          // corners to 8dp.
          AsyncImage(
            model = logoUrl,
            contentDescription = null,
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit
          )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column all the width left after the logo and counts, which pushes
        // the counts column to the row's far end.
        Column(Modifier.weight(1f)) {
          Text(sponsor.name, fontWeight = FontWeight.Bold)
          // Example: with tierLabel "Gold", typeLabel "Banner" and active false, this shows "Gold ·
          // Banner · " followed by the tr label for inactive. When active is true, the line ends
          // after typeLabel.
          Text(
            sponsor.tierLabel + " \u00b7 " + sponsor.typeLabel +
              (if (!sponsor.active) " \u00b7 " + tr("inactive", "disattivo") else ""),
            color = C.muted,
            fontSize = 12.sp
          )
        }
        // End alignment right-aligns both count lines, so numbers of different widths share a right
        // edge.
        Column(horizontalAlignment = Alignment.End) {
          Text("${sponsor.impressions} " + tr("views", "viste"), color = C.muted, fontSize = 11.sp)
          // The word "click" is a literal and does not go through tr, so it reads the same in both
          // languages.
          Text("${sponsor.clicks} click", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
      }
    }

    @JvmStatic
    @Composable
    internal fun DeleteIcon() {
      // The null contentDescription gives the icon no accessibility label, and the red tint comes
      // from C.red.
      Icon(Icons.Default.Delete, contentDescription = null, tint = C.red)
    }

    /**
     * Writes the incoming value straight into the state with no trimming or checks. Writing to a
     * MutableState makes Compose recompose whatever reads it.
     */
    @JvmStatic
    private fun setProjectStatus(state: MutableState<String>, value: String) {
      state.value = value
    }

    @JvmStatic
    private fun setProjectQuery(state: MutableState<String>, value: String) {
      state.value = value
    }

    @JvmStatic
    private fun setSubmittedProjectQuery(state: MutableState<String>, value: String) {
      state.value = value
    }

    /**
     * Same direct write as the setters above, for the users screen.
     */
    @JvmStatic
    private fun setUserQuery(state: MutableState<String>, value: String) {
      state.value = value
    }

    @JvmStatic
    private fun setSubmittedUserQuery(state: MutableState<String>, value: String) {
      state.value = value
    }

    /**
     * Same direct write, so the state holds exactly the string passed in, including an empty one.
     */
    @JvmStatic
    private fun setRewardsFilter(state: MutableState<String>, value: String) {
      state.value = value
    }

    /**
     * Same direct write, where each call replaces the previous value.
     */
    @JvmStatic
    private fun setTicketStatus(state: MutableState<String>, value: String) {
      state.value = value
    }

    /**
     * Same direct write as every other setter in this object.
     */
    @JvmStatic
    private fun setMessageKind(state: MutableState<String>, value: String) {
      state.value = value
    }
}

/*
 * Shows an admin list of projects filtered by a status and a text search. The chosen status and
 * the applied query are passed to rememberLoad and sent as the "status" and "q" parameters to
 * "/admin/projects". The "projects" array of the reply is parsed into Project objects. The chip
 * row writes status directly, while the search field only edits a draft that the Search button
 * copies into appliedQuery. LoadBox receives the load result and its reload action and renders
 * a moderation row per project.
 */
/**
 * A getter rather than a stored list, so the list and its tr labels are rebuilt on every read.
 * Each pair is a status key and its displayed label.
 */
private val statuses: List<Pair<String, String>>
    get() = listOf(
        "" to tr("All", "Tutti"),
        "pending" to tr("Pending", "In attesa"),
        "published" to tr("Published", "Pubblicati"),
        "hidden" to tr("Hidden", "Nascosti"),
        "rejected" to tr("Rejected", "Rifiutati")
    )

// -----------------------------------------------------------------------------
// Projects
// -----------------------------------------------------------------------------

@Composable
fun AdminProjectsContent() {
    val nav = LocalNav.current
    // Starts equal to the key of the first entry in statuses.
    var status by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // The typed query only takes effect once the search button is pressed.
    var appliedQuery by remember { mutableStateOf("") }
    // The draft query is not passed here, so typing alone never changes the request; only status
    // and appliedQuery reach it.
    val (load, reload) = rememberLoad(status, appliedQuery) {
        fetch("/admin/projects", mapOf("status" to status, "q" to appliedQuery)).map {
            Project.list(it.optJSONArray("projects"))
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            tr("Projects", "Progetti"),
            onBack = { nav.popBackStack() },
            actions = {
                IconButton(onClick = { nav.navigate("admin/project?id=0") }) {
                    // Opens the project form for a new project (id 0).
                    Icon(Icons.Default.Add, null)
                }
            }
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Selecting a chip writes its key straight into status, with no confirm step, unlike
            // the search text.
            ChipsRow(statuses, status) { status = it }
            Spacer(Modifier.height(10.dp))
            Field(
                value = query,
                onValueChange = { query = it },
                label = tr("Search title or user", "Cerca titolo o utente")
            )
            OutlineButton(tr("Search", "Cerca"), Icons.Default.Search) {
                appliedQuery = query
            }
            Spacer(Modifier.height(10.dp))
            // One moderation row per project, in server order, or a placeholder for none.
            LoadBox(load, reload) { projects ->
                AdminComposables.ProjectList(reload, projects)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/*
 * Shows admins a list of contact and sponsor messages that can be filtered by kind. One mutable
 * kind value drives both the chip row and rememberLoad, so choosing a chip re-keys the load and
 * fetches /admin/messages again with that kind as a parameter. LoadBox shows the parsed list once
 * it arrives. Each message becomes a panel drawn by MessagePanelContent: kind chip and date, sender,
 * contacts, the message, and the reply, banner and delete actions.
 */
object AdminMessages {

    @Composable
    fun MessagesScreen() {
        // The navigation controller from the composition local serves the back and banner actions.
        val nav = localNav.current
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // The empty string is the key of the All chip, and it is still sent as the kind parameter.
        val kind = remember { mutableStateOf("") }
        // Reloads whenever the selected kind filter changes
        val (load, reload) = rememberLoad(kind.value) {
            // Turns the fetched JSON object into a message list by reading its messages array.
            fetch("/admin/messages", mapOf("kind" to kind.value)).map { ContactMessage.list(it.optJSONArray("messages")) }
        }
        Column(Modifier.fillMaxSize()) {
            TopBar(tr("Messages and sponsors", "Messaggi e sponsor"), { nav.popBackStack() })
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                ChipsRow(
                    listOf("" to tr("All", "Tutti"), "sponsor" to tr("Sponsor requests", "Richieste sponsor"), "contact" to tr("Contacts", "Contatti")),
                    kind.value
                ) { kind.value = it }
                Spacer(Modifier.height(10.dp))
                LoadBox(load, reload) { list ->
                    if (list.isEmpty()) EmptyBox(Icons.Default.Inbox, tr("No messages.", "Nessun messaggio."))
                    list.forEach { m ->
                        Panel(Modifier.padding(bottom = 10.dp), border = if (!m.isRead) C.magenta.copy(alpha = .60f) else C.line) {
                            MessagePanelContent(m, ctx, nav, scope, reload)
                        }
                    }
                }
            }
        }
    }

}

/*
 * Renders the admin card body for one contact or sponsor message inside a column: a header with a
 * kind chip and timestamp, the sender's identity and contact lines, the message text, and an
 * action row. Reply opens an email to the sender. Sponsor messages also get a button that opens
 * the sponsor banner screen. Delete posts an admin action and then calls the caller's reload
 * callback so the list can refresh. Labels switch between English and Italian through tr.
 */
// Panel body for one contact or sponsor message: header row, sender details, text and actions.
@Composable
private fun ColumnScope.MessagePanelContent(
    m: ContactMessage,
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
                    // composable. reload is called only when action reports success; a failure
                    // shows the server's error.
                    scope.launch {
                        action("/admin/messages/${m.id}/delete").onSuccess { reload() }
                            .onFailure { ctx.toast(it.message ?: "") }
                    }
                }
            },
        ) {
            Icon(Icons.Default.Delete, null, tint = C.red)
        }
    }
}

/*
 * Shows the admin list of sponsor banners, loaded from the "/admin/sponsors" endpoint and turned
 * into Sponsor objects from the "sponsors" array. LoadBox draws the result once the load finishes,
 * using reload to run the same fetch again. Each sponsor row and the top-bar add button navigate
 * through the shared nav controller to the "admin/sponsor" route with an id query parameter.
 */
// Admin list of sponsor banners; the add button and each sponsor panel open the sponsor editor.
val AdminSponsorsList: @Composable () -> Unit = {
    val controller = localNav.current
    val (load, reload) = rememberLoad(Unit) {
        // The Unit key never changes, so this fetch runs when the screen enters composition and
        // after that only when reload is called.
        fetch("/admin/sponsors").map { Sponsor.list(it.optJSONArray("sponsors")) }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Sponsor banners", "Banner sponsor"), { controller.popBackStack() }) {
            // New entries use id 0 on the same route that existing sponsors open with their own
            // id.
            IconButton({ controller.go("admin/sponsor?id=0") }) {
                Icon(Icons.Default.Add, null)
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Each tr call takes the English text first and the Italian text second.
            Text(
                tr(
                    "Active sponsors appear in the home page strip and/or as a banner on the project pages. Views and clicks are counted automatically.",
                    "Gli sponsor attivi appaiono nella fascia della home e/o come banner nelle pagine progetto. Visualizzazioni e click sono contati automaticamente."
                ),
                color = C.muted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            // The lambda receives the parsed sponsor list only when the load has produced a value.
            LoadBox(load, reload) { list ->
                if (list.isEmpty()) {
                    // The loop below adds no panels for an empty list, so this placeholder is the
                    // only content in that case.
                    EmptyBox(Icons.Default.WorkspacePremium, tr("No sponsors yet.", "Nessuno sponsor ancora."))
                }
                for (sponsor in list) {
                    // The click target carries this sponsor's id, so the editor opens that record.
                    Panel(
                        Modifier.padding(bottom = 8.dp),
                        onClick = { controller.go("admin/sponsor?id=" + sponsor.id) }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.WorkspacePremium,
                                null,
                                Modifier
                                    .padding(end = 10.dp)
                                    .size(34.dp),
                                tint = C.amber
                            )
                            // The weight makes this column fill the free width, which pushes the
                            // edit icon to the right edge.
                            Column(Modifier.weight(1.0f)) {
                                Text(sponsor.name, color = C.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // An active gold company sponsor with 120 impressions and 7 clicks
                                // reads "Gold · Company · 120 views · 7 clicks" in English. A
                                // disabled sponsor shows only "Disabled" in red, with no tier or
                                // counts.
                                Text(
                                    if (sponsor.active) sponsor.tierLabel + " · " + sponsor.typeLabel + " · " + sponsor.impressions + " " + tr("views", "vis.") + " · " + sponsor.clicks + " " + tr("clicks", "click") else tr("Disabled", "Disattivo"),
                                    color = if (sponsor.active) C.muted else C.red,
                                    fontSize = 12.sp
                                )
                            }
                            Icon(Icons.Default.Edit, null)
                        }
                    }
                }
            }
        }
    }
}
