/*
 * Holds the composable pieces of the admin project and user screens as functions on one object.
 * The users screen keeps two strings: the text being typed and the query last submitted. Only the
 * Search button copies the first into the second, and the request reads the submitted value, so
 * typing alone never changes what is fetched. Project list content is given a reload callback that
 * it hands to every row.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.User
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.util.tr

object ComposableSingletonsAdminScreensKt {
    /**
     * Kept in a field, so the IconButton receives the same content lambda instance each time it is
     * composed.
     */
    private var lambda_1401677810: @Composable () -> Unit = { lambda_1401677810_lambda_37() }

    // Top bar action of the projects screen: opens the editor for a new project.
    @Composable
    fun lambda_745230117_lambda_63_lambda_62_lambda_52(controller: NavHostController, topBar: RowScope) {
        IconButton(onClick = { go(controller, "admin/project?id=0") }, content = lambda_1401677810)
    }

    fun lambda_745230117_lambda_63_lambda_62_lambda_61_lambda_54_lambda_53(state: MutableState<String>, it: String) {
        lambda_745230117_lambda_63_lambda_40(state, it)
    }

    fun lambda_745230117_lambda_63_lambda_62_lambda_61_lambda_56_lambda_55(state: MutableState<String>, it: String) {
        lambda_745230117_lambda_63_lambda_43(state, it)
    }

    // Copies the typed search text into the submitted query.
    fun lambda_745230117_lambda_63_lambda_62_lambda_61_lambda_58_lambda_57(
        input: MutableState<String>,
        submitted: MutableState<String>
    ) {
        // The typed value is read first, then written into the submitted state. The field's later
        // edits do not touch submitted until Search is pressed again.
        lambda_745230117_lambda_63_lambda_46(submitted, lambda_745230117_lambda_63_lambda_42(input))
    }

    @Composable
    fun lambda_745230117_lambda_63_lambda_62_lambda_61_lambda_60(reload: () -> Unit, list: List<Project>) {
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
    fun lambda__1403245333_lambda_87() {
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
                    { lambda__1403245333_lambda_87_lambda_66(query, it) },
                    tr("Name, email or invite code", "Nome, email o codice invito")
                )
                OutlineButton(
                    tr("Search", "Cerca"),
                    Icons.Default.Search,
                    onClick = { lambda__1403245333_lambda_87_lambda_69(submitted, readQuery(query)) }
                )
                Spacer(Modifier.height(10.dp))
                // The loaded users are rendered together with the navigation controller.
                LoadBox(load, reload) { list ->
                    lambda__1403245333_lambda_87_lambda_86_lambda_85_lambda_84(controller, list)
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
}
