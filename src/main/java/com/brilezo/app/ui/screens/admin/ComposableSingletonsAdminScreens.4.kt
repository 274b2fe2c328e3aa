/*
 * Shows admins a list of contact and sponsor messages that can be filtered by kind. One mutable
 * kind value drives both the chip row and rememberLoad, so choosing a chip re-keys the load and
 * fetches /admin/messages again with that kind as a parameter. LoadBox shows the parsed list once
 * it arrives. Each message becomes a panel with a type pill, a status badge, a metadata line, an
 * optional website and the body text.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.ContactMessage
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.Pill
import com.brilezo.app.ui.components.StatusBadge
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.timeAgo
import com.brilezo.app.util.tr

object ComposableSingletonsAdminScreens {

    @Composable
    fun MessagesScreen() {
        // The navigation controller from the composition local is used only by the back action.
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
                        Panel(Modifier.padding(bottom = 10.dp), borderColor = if (!m.isRead) C.magenta.copy(alpha = .60f) else C.line) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Any kind other than "sponsor" is labelled as a contact.
                                Pill(if (m.kind == "sponsor") tr("Sponsor request", "Richiesta sponsor") else tr("Contact", "Contatto"))
                                Spacer(Modifier.width(8.dp)); StatusBadge(m.status)
                            }
                            Spacer(Modifier.height(6.dp))
                            // Blank parts are dropped before joining, so a blank subject gives
                            // "name · time" rather than two separators in a row.
                            Text(arrayOf(m.name, m.subject, timeAgo(m.createdAt, ctx)).filter { it.isNotBlank() }.joinToString(" · "), color = C.sub, fontSize = 12.sp)
                            // The website is kept to one line and ellipsized so a long value
                            // cannot widen the panel.
                            if (m.website.isNotBlank()) Text(m.website, color = C.cyan, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(8.dp))
                            Text(m.message, color = C.text, fontSize = 13.sp, lineHeight = 19.sp)
                        }
                    }
                }
            }
        }
    }

}
