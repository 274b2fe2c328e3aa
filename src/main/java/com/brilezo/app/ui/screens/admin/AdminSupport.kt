/*
 * Lists support tickets for admins, filtered by status. A chip row writes the chosen status key
 * into local state, which drives a loader that fetches tickets from the admin endpoint and parses
 * them. A load box then shows either an empty notice or one row per ticket. Tapping a row
 * navigates to that ticket's thread, and the top bar's back action pops the nav stack.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilezo.app.data.Ticket
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.screens.TicketRow

import com.brilezo.app.util.tr

/**
 * The admin support tickets screen, its status chips and its ticket list.
 */
object AdminSupport {

    object AdminTickets {

        @Composable
        fun Content() {
            val nav = localNav.current
            // The initial key "active" matches the first chip, labelled To handle.
            val status = remember { mutableStateOf("active") }
            // Reloads whenever the selected status changes
            val (load, reload) = rememberLoad(status.value) {
                // The chip key is sent as-is as the status query value, so "all" goes to the
                // server literally. optJSONArray yields null when "tickets" is absent.
                fetch("/admin/tickets", mapOf("status" to status.value))
                    .map { Ticket.list(it.optJSONArray("tickets")) }
            }
            Column(Modifier.fillMaxSize()) {
                // Keyed on nav so recompositions reuse one lambda until the nav controller
                // changes.
                val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
                TopBar(tr("Support tickets", "Ticket assistenza"), onBack)
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                    // Unkeyed remember is enough because status is the same remembered holder for
                    // this composable's lifetime.
                    val selectChip: (String) -> Unit = remember { { s: String -> status.value = s } }
                    // Each pair is a status key for the request, then its localized label.
                    ChipsRow(listOf("active" to tr("To handle", "Da gestire"), "open" to tr("Open", "Aperti"), "waiting" to tr("Waiting", "In attesa"), "answered" to tr("Answered", "Risposti"), "closed" to tr("Closed", "Chiusi"), "all" to tr("All", "Tutti")), status.value, selectChip)
                    Spacer(Modifier.height(10.dp))
                    LoadBox(load, reload) { list: List<Ticket> ->
                        if (list.isEmpty()) EmptyBox(Icons.Default.Inbox, tr("No tickets.", "Nessun ticket."))
                        list.forEach { t ->
                            val openThread: () -> Unit = remember(nav, t) { { nav.go("admin/ticket/${t.id}") } }
                            TicketRow(t, openThread)
                        }
                    }
                }
            }
        }
    }
}
