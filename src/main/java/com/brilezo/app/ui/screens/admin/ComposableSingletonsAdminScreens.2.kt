/*
 * Shows an admin list of projects filtered by a status and a text search. The chosen status and
 * the applied query are passed to rememberLoad and sent as the "status" and "q" parameters to
 * "/admin/projects". The "projects" array of the reply is parsed into Project objects. The chip
 * row writes status directly, while the search field only edits a draft that the Search button
 * copies into appliedQuery. LoadBox receives the load result and its reload action and renders
 * each project's title.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilezo.app.data.Project
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.util.tr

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
                IconButton(onClick = { nav.navigate("admin/projects/new") }) {
                    // Opens the "admin/projects/new" route.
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
            // Shows only each project's title, one Text per project, in server order.
            LoadBox(load, reload) { projects ->
                projects.forEach { p -> Text(p.title) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
