/*
 * Renders the support area: a list screen with the user's tickets, a three-step guide and an
 * expandable FAQ; a form for opening a new ticket; and a conversation screen for one ticket that
 * both users and staff use. The screens share navigation through LocalNav. The list goes to
 * "ticket_new?project=" or "ticket/{id}" through go(...), and the form and detail screens pop
 * back. Data is loaded with rememberLoad plus fetch and drawn through LoadBox, while sending is
 * handed to ticketNewSubmit, ticketDetailReply and ticketDetailClose from a coroutine. Those
 * helpers receive the MutableState holders themselves rather than snapshots of their values.
 * ticketCategoryLabel turns category keys into display text for the row, the form dropdown and the
 * detail header.
 */
package com.brilezo.app.ui.screens

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.Session
import com.brilezo.app.data.Ticket
import com.brilezo.app.data.TicketMessage
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Eyebrow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.sendEmail
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

/** Etichetta umana di una categoria ticket. */
fun ticketCategoryLabel(c: String) = when (c) {
    "hardware" -> "Hardware"; "software" -> "Software"; "account" -> tr("Account", "Account"); else -> tr("Other", "Altro")
}

/**
 * Shows the support landing page. Tapping "Open a ticket" navigates to the form, and tapping a
 * loaded ticket row navigates to its detail screen using the ticket id in the route.
 */
@Composable
fun TicketsScreen() {
    val nav = LocalNav.current
    // The key is Unit, which never changes, unlike the detail screen where the ticket id is the
    // key. The reload half is passed to LoadBox together with the load state.
    val (load, reload) = rememberLoad(Unit) {
        // The response's "tickets" array is passed to Ticket.list.
        fetch("/tickets").map { Ticket.list(it.optJSONArray("tickets")) }
    }
    // Index of the single expanded FAQ entry, or null when all entries are collapsed. Tapping the
    // open entry again sets it back to null, and tapping another entry moves the expansion there.
    var open by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Support tickets", "Ticket assistenza"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Eyebrow(tr("Free technical help", "Assistenza tecnica gratuita"))
            Text(tr("Do you have a problem with one of our programs, with your PC, phone or another device? Open a ticket: it is a request for help that we answer here, and we also notify you by email.",
                    "Hai un problema con uno dei nostri programmi, con il PC, il telefono o un altro dispositivo? Apri un ticket: è una richiesta di aiuto a cui rispondiamo qui, avvisandoti anche via email."), Modifier.padding(vertical = 8.dp), color = C.muted)
            // The project parameter is sent empty here. TicketNewScreen only pre-fills the subject
            // when its projectTitle is not blank.
            GradientButton(tr("Open a ticket", "Apri un ticket"), modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Add) { go(nav, "ticket_new?project=") }

            // The three guide steps are built as Triple(icon, title, description) and destructured
            // in the forEachIndexed lambda.
            Spacer(Modifier.height(12.dp))
            // Come funziona, in 3 passi
            listOf(Triple(Icons.Default.Edit, tr("Describe the problem", "Descrivi il problema"),
                    tr("Choose Software or Hardware, explain what happens, attach a screenshot.", "Scegli Software o Hardware, spiega cosa succede, allega uno screenshot.")),
                Triple(Icons.Default.Email, tr("We reply to you", "Ti rispondiamo"),
                    tr("You receive an email as soon as there is a reply.", "Ricevi un'email appena c'è una risposta.")),
                Triple(Icons.Default.CheckCircle, tr("Until it is solved", "Fino alla soluzione"),
                    tr("Write back in the same conversation, then close the ticket.", "Rispondi nella stessa conversazione, poi chiudi il ticket."))
            ).forEachIndexed { i, (ic, t, d) ->
                Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The visible step number is the zero-based index plus one, so the three
                    // entries show 1, 2 and 3.
                    Text("${i + 1}", Modifier.width(26.dp), color = Color(0x66A5B4FC), fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
                    Icon(ic, null, Modifier.size(22.dp), tint = C.cyan); Spacer(Modifier.width(10.dp))
                    Column { Text(t, fontWeight = FontWeight.Bold, fontSize = 14.sp); Text(d, color = C.muted, fontSize = 12.sp) }
                }
            }

            // The ticket list below depends on the load result; the guide above is static and
            // draws even while loading.
            SectionTitle(tr("My tickets", "I miei ticket"), Icons.Default.ConfirmationNumber)
            // The lambda runs with the list parsed by Ticket.list once loading succeeds.
            LoadBox(load, reload) { tickets ->
                if (tickets.isEmpty()) EmptyBox(Icons.Default.SentimentSatisfied,
                    tr("No tickets yet. Everything works? Great!", "Nessun ticket. Funziona tutto? Ottimo!"))
                // This line also runs after EmptyBox, but an empty list draws no rows, so only the
                // empty message shows.
                tickets.forEach { t -> TicketRow(t) { go(nav, "ticket/${t.id}") } }
            }

            // The FAQ section follows the tickets, so it appears below whatever LoadBox draws in
            // any state.
            SectionTitle(tr("Frequently asked questions", "Domande frequenti"), Icons.Default.HelpOutline)
            // faq() is called again on every recomposition, so the point values in the answers
            // come from Session.config as it stands at that moment.
            faq().forEachIndexed { i, (q, a) ->
                Panel(Modifier.padding(bottom = 8.dp), onClick = { open = if (open == i) null else i }) {
                    Text(q, fontWeight = FontWeight.SemiBold)
                    // The answer is composed only for the entry whose index equals open; the
                    // others show just the question.
                    if (open == i) Text(a, Modifier.padding(top = 6.dp), color = C.muted, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Builds question and answer pairs in both languages through tr. Three answers interpolate config
 * values. The visit answer picks a singular or plural word from visitPts, for example 1 gives "1
 * point" and 3 gives "3 points", and threshold appears inside the question text.
 */
private fun faq(): List<Pair<String, String>> = Session.config.let { c -> listOf(
    tr("Is BrileZo really free?", "BrileZo è davvero gratis?") to
        tr("Yes. All projects are free to download from GitHub and registration is free.",
           "Sì. Tutti i progetti si scaricano gratis da GitHub e l'iscrizione è gratuita."),
    tr("How do I download a project?", "Come scarico un progetto?") to
        tr("Open the project and tap \"Download from GitHub\", or copy the clone commands.",
           "Apri il progetto e tocca \"Scarica da GitHub\", oppure copia i comandi per clonarlo."),
    tr("How do I earn points?", "Come guadagno punti?") to
        tr("Share your personal link: each new person who opens it is worth ${c.visitPts} ${if (c.visitPts == 1) "point" else "points"}, each friend who signs up ${c.referralPts} points.",
           "Condividi il tuo link personale: ogni persona nuova che lo apre vale ${c.visitPts} ${if (c.visitPts == 1) "punto" else "punti"}, ogni amico che si iscrive ${c.referralPts} punti."),
    tr("What can I get with ${c.threshold} points?", "Cosa ottengo con ${c.threshold} punti?") to
        tr("A free software, app, game or website made for you.",
           "Un software, un'app, un gioco o un sito realizzato per te."),
    tr("Do you also help with hardware problems?", "Aiutate anche con problemi hardware?") to
        tr("Yes, open a ticket in the Hardware category describing the device and the problem.",
           "Sì, apri un ticket nella categoria Hardware descrivendo il dispositivo e il problema."),
) }

/**
 * One clickable panel per ticket. The title and a metadata line take the remaining width, and the
 * status chip sits on the right.
 */
@Composable
fun TicketRow(t: Ticket, onClick: () -> Unit) {
    Panel(Modifier.padding(bottom = 8.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The title is the ticket id with a hash sign followed by the subject, for example
                // "#12 Printer not found".
                Text("#${t.id} ${t.subject}", fontWeight = FontWeight.Bold)
                // listOfNotNull leaves out null entries such as a missing user name, so the line
                // joins only present values. An example result is "Software · 3 messages · "
                // followed by the formatted update date.
                val meta = listOfNotNull(ticketCategoryLabel(t.category),
                    t.userName, "${t.messagesCount} ${tr("messages", "messaggi")}", fmtDate(t.updatedAt, true))
                Text(meta.joinToString(" · "), color = C.muted, fontSize = 12.sp)
            }
            // Receives both the raw status key and its label.
            StatusChip(t.status, t.statusLabel)
        }
    }
}

/** Apertura di un nuovo ticket. */
@Composable
fun TicketNewScreen(projectTitle: String) {
    // Form for a new ticket. Every field is kept in remembered state so it survives recomposition,
    // and submission reads those states through the holders passed to ticketNewSubmit.
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each field keeps its MutableState in a val, used for the submit call, and also a delegated
    // var, used by the UI. If the project title is "Editor", the subject starts as "Problem with
    // Editor" in English; a blank title leaves the subject empty.
    val subjectS = remember { mutableStateOf(if (projectTitle.isNotBlank()) tr("Problem with ", "Problema con ") + projectTitle else "") }; var subject by subjectS
    // The default category is "software", which matches the first dropdown option.
    val categoryS = remember { mutableStateOf("software") }; var category by categoryS
    // The default priority is "normal", the first of the three priority keys.
    val priorityS = remember { mutableStateOf("normal") }; var priority by priorityS
    // Pre-filled from the running device, for example "Android 14 · " followed by the model name.
    // The user can still edit the text.
    val systemS = remember { mutableStateOf("Android ${Build.VERSION.RELEASE} · ${Build.MODEL}") }; var system by systemS
    val bodyS = remember { mutableStateOf("") }; var body by bodyS
    val shotS = remember { mutableStateOf<Uri?>(null) }; var shot by shotS
    val sendingS = remember { mutableStateOf(false) }; var sending by sendingS
    // A null result, as when the picker is dismissed, is ignored, so an already chosen screenshot
    // stays in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let { u -> shot = u } }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Open a ticket", "Apri un ticket"), onBack = { nav.popBackStack() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Field(subject, { subject = it }, tr("Subject", "Oggetto"))
            Dropdown(tr("Category", "Categoria"),
                listOf("software", "hardware", "account", "other").map { it to ticketCategoryLabel(it) }, category, { category = it })
            Dropdown(tr("Priority", "Priorità"),
                listOf("normal" to tr("Normal", "Normale"), "low" to tr("Low", "Bassa"),
                    "high" to tr("High", "Alta")), priority, { priority = it })
            Field(system, { system = it }, tr("Device / system", "Dispositivo / sistema"))
            // Multi-line field, six lines tall, with a placeholder that suggests what to write.
            Field(body, { body = it }, tr("Describe the problem", "Descrivi il problema"), singleLine = false, lines = 6,
                placeholder = tr("What happens, what you expected, steps to reproduce, error messages...",
                    "Cosa succede, cosa ti aspettavi, i passaggi per riprodurlo, messaggi di errore..."))
            // The label changes once a screenshot is chosen, so the same button serves both to
            // attach and to replace.
            OutlineButton(if (shot == null) tr("Attach a screenshot (optional)", "Allega uno screenshot (facoltativo)") else tr("Change screenshot", "Cambia screenshot"),
                icon = Icons.Default.Image) {
                // ImageOnly limits the system picker to images, so videos cannot be chosen.
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
            // Preview of the chosen image, shown only when shot is not null.
            shot?.let { AsyncImage(model = it, contentDescription = null,
                modifier = Modifier.padding(top = 8.dp).height(160.dp).clip(RoundedCornerShape(10.dp))) }
            Spacer(Modifier.height(14.dp))
            GradientButton(tr("Send ticket", "Invia ticket"), modifier = Modifier.fillMaxWidth(),
                loading = sending, icon = Icons.Default.Send) {
                // The flag is set before the coroutine starts, so the button shows loading at
                // once. Nothing in this screen sets it back to false; only sendingS is passed on.
                sending = true
                scope.launch {
                    ticketNewSubmit(shotS, ctx, subjectS, categoryS, priorityS, systemS, bodyS, nav, sendingS)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Dettaglio ticket: conversazione, risposta, allegati. */
@Composable
fun TicketDetailScreen(id: Int, admin: Boolean) {
    // Conversation view for a single ticket. The admin flag selects the API route, the reply
    // controls and whether the close button and email button appear.
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Staff and users load and post through different base paths, for example id 7 gives
    // "/admin/tickets/7" or "/tickets/7".
    val path = if (admin) "/admin/tickets/$id" else "/tickets/$id"
    // Keyed on id, so opening a different ticket on the same composable loads it again.
    val (load, reload) = rememberLoad(id) {
        // getJSONObject throws if "ticket" is missing, while optJSONArray returns null for a
        // missing "messages" array and leaves handling to TicketMessage.list.
        fetch(path).map { o ->
            Ticket.from(o.getJSONObject("ticket")) to TicketMessage.list(o.optJSONArray("messages"))
        }
    }
    val replyS = remember { mutableStateOf("") }; var reply by replyS
    // Status chosen for a staff reply. It starts at "answered" and is passed to the reply helper
    // whether or not the dropdown was shown.
    val statusS = remember { mutableStateOf("answered") }; var status by statusS
    val shotS = remember { mutableStateOf<Uri?>(null) }; var shot by shotS
    val sendingS = remember { mutableStateOf(false) }; var sending by sendingS
    // URL of the attachment shown enlarged, or null when no viewer is open.
    var zoom by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let { u -> shot = u } }

    Column(Modifier.fillMaxSize()) {
        TopBar("Ticket #$id", onBack = { nav.popBackStack() })
        LoadBox(load, reload) { (t, msgs) ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t.subject, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    StatusChip(t.status, t.statusLabel)
                }
                // listOfNotNull leaves out device, user name and email when they are missing on a
                // ticket.
                val meta = listOfNotNull(ticketCategoryLabel(t.category), t.device,
                    t.userName, t.userEmail, tr("opened ", "aperto il ") + fmtDate(t.createdAt, true))
                Text(meta.joinToString(" · "), Modifier.padding(vertical = 6.dp), color = C.muted, fontSize = 12.sp)
                // The email button appears only for staff and only when the ticket has an address.
                // The subject line carries the ticket number.
                if (admin && t.userEmail != null)
                    OutlineButton(tr("Write by email", "Scrivi via email"), icon = Icons.Default.Email) {
                        sendEmail(ctx, t.userEmail, "BrileZo — Ticket #${t.id}")
                    }

                Spacer(Modifier.height(10.dp))
                // Conversazione
                msgs.forEach { m ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.isStaff) Alignment.CenterEnd else Alignment.CenterStart) {
                        Column(Modifier.fillMaxWidth(0.88f).padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brush.linearGradient(
                                if (m.isStaff) listOf(Color(0x386366F1), Color(0x298B5CF6))
                                else listOf(C.panel, C.panel)))
                            .border(1.dp, if (m.isStaff) Color(0x738B5CF6) else C.line, RoundedCornerShape(14.dp))
                            .padding(12.dp)) {
                            Text("${m.author} · ${fmtDate(m.createdAt, true)}", color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                            Text(m.body, Modifier.padding(top = 4.dp))
                            // Tapping an attached image stores its URL in zoom, which opens the
                            // viewer at the bottom of the screen.
                            m.attachmentUrl?.let {
                                AsyncImage(model = it, contentDescription = null,
                                    modifier = Modifier.padding(top = 8.dp).height(160.dp)
                                        .clip(RoundedCornerShape(8.dp)).clickable { zoom = it },
                                    contentScale = ContentScale.Fit)
                            }
                        }
                    }
                }

                // Risposta
                if (t.status == "closed" && !admin)
                    // A non-admin on a closed ticket sees only this note. Staff still get the
                    // reply controls on closed tickets.
                    InfoNote(tr("This ticket is closed. If the problem comes back, open a new one.",
                                "Questo ticket è chiuso. Se il problema si ripresenta, aprine uno nuovo."))
                else {
                    Field(reply, { reply = it }, tr("Reply", "Rispondi"), singleLine = false, lines = 3)
                    if (admin) {
                        // The status choice appears only for staff, in place of the screenshot
                        // button that users get.
                        Dropdown(tr("Set status", "Imposta stato"),
                            listOf("answered" to tr("Answered", "Risposto"), "waiting" to tr("Waiting for user", "In attesa dell'utente"),
                                   "open" to tr("Open", "Aperto"), "closed" to tr("Closed", "Chiuso")), status, { status = it })
                    } else {
                        OutlineButton(if (shot == null) tr("Attach screenshot", "Allega screenshot") else tr("Screenshot attached", "Screenshot allegato"),
                            icon = Icons.Default.Image) {
                            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // As on the form, sending is set to true before launching. The helper receives
                    // the holders and reload.
                    GradientButton(tr("Send", "Invia"), modifier = Modifier.fillMaxWidth(),
                        loading = sending, icon = Icons.Default.Send) {
                        sending = true
                        scope.launch {
                            // Only staff can change the status of the ticket
                            // The reply posts to "$path/reply", so staff replies go through the
                            // admin route and user replies through the user route. Only the user
                            // branch can launch the picker, so for staff shot stays null and no
                            // attachment is sent.
                            // Reply text and screenshot are cleared only on success, so a failed
                            // send keeps what was typed. reload() fetches the conversation again
                            // so the new message shows.
                            ticketDetailReply(admin, path, shotS, ctx, replyS, statusS, reload, sendingS)
                        }
                    }
                    // Only the user side offers closing. The call runs in the screen's coroutine
                    // scope with the path and the nav controller.
                    if (!admin) TextButton(onClick = {
                        scope.launch {
                            // Closing posts to "$path/close"; on success the screen goes back to
                            // the list.
                            ticketDetailClose(path, ctx, nav)
                        }
                    }) { Text(tr("Close ticket", "Chiudi ticket")) }
                }
                Spacer(Modifier.height(30.dp))
            }
        }
        // The viewer receives a one-item list starting at index 0. Its dismiss callback clears
        // zoom, which removes the viewer.
        zoom?.let { ImageViewer(listOf(it), 0) { zoom = null } }
    }
}
