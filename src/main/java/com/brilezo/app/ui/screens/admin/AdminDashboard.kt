/*
 * Renders the admin dashboard from one JSON payload. The "stats" object feeds the figure panels,
 * "badges" supplies the counters on the menu entries, "top_pages" lists page views and
 * "pending_projects" lists projects awaiting approval. Each menu entry navigates to its admin
 * route through the given NavHostController. The reload callback is only passed down to the pending
 * project rows. getJSONObject throws a JSONException when "stats" or "badges" is missing, while
 * the other keys fall back to empty or zero values.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.Stats
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.util.shortNum
import com.brilezo.app.util.tr
import org.json.JSONArray
import org.json.JSONObject

// Admin dashboard body: statistics panels, the management menu and the projects waiting for approval.
@Composable
internal fun AdminDashboard(controller: NavHostController, reload: () -> Unit, json: JSONObject) {
    val stats = Stats(json.getJSONObject("stats"))
    val badges = json.getJSONObject("badges")

    // Everything sits in one scrolling Column rather than a lazy list, so every panel, menu entry
    // and pending project row is composed at once, however long the lists get.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {

        // Statistics shown two per row
        listOf(
            Triple(
                tr("Visits today", "Visite oggi"),
                stats.get("today_pageviews").toString(),
                "${stats.get("today_visitors")} ${tr("unique", "unici")}"
            ),
            Triple(
                tr("Total visits", "Visite totali"),
                shortNum(stats.get("pageviews")),
                ""
            ),
            Triple(
                tr("Members", "Iscritti"),
                shortNum(stats.get("members")),
                ""
            ),
            Triple(
                tr("Published projects", "Progetti pubblicati"),
                stats.get("projects").toString(),
                "${stats.get("ebooks")} ebook"
            ),
            Triple(
                tr("Downloads", "Download"),
                shortNum(stats.get("downloads")),
                "${shortNum(stats.get("project_views"))} ${tr("views", "viste")}"
            ),
            Triple(
                tr("Likes / shares", "Mi piace / condivisioni"),
                "${shortNum(stats.get("likes"))} / ${shortNum(stats.get("shares"))}",
                ""
            )
        ).chunked(2).forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each Triple is destructured as label, value and sub. weight(1f) splits a row
                // evenly, so the six entries chunked in pairs make three rows of two equal panels.
                // An odd count would leave a lone panel spanning the whole width.
                row.forEach { (label, value, sub) ->
                    Panel(Modifier.weight(1f)) {
                        Text(label)
                        Text(value)
                        // An empty sub marks figures with no second line, such as total visits and
                        // members, so no blank Text is emitted for them.
                        if (sub.isNotEmpty()) {
                            Text(sub)
                        }
                    }
                }
            }
        }

        Panel(Modifier.padding(bottom = 10.dp)) { VisitsChart(json.getJSONObject("stats")) }

        Panel {
            // optJSONArray returns null when the key is absent or not an array. The empty fallback
            // then renders an empty panel instead of failing.
            val topPages = json.optJSONArray("top_pages") ?: JSONArray()
            repeat(topPages.length()) { index ->
                val page = topPages.optJSONObject(index)
                // optJSONObject yields null for entries that are not objects. Such a row still
                // renders, with an empty page name and 0 views.
                Row(Modifier.fillMaxWidth()) {
                    // The weighted, single-line, ellipsized name takes the leftover width, so a
                    // long page path cannot push the view count out of the row.
                    Text(
                        page?.optString("page") ?: "",
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text("${page?.optInt("views", 0) ?: 0}")
                }
            }
        }

        SectionTitle(tr("Manage", "Gestisci"))

        // optInt returns 0 when a badge key is missing. Entries that have no counter of their own
        // pass a literal 0 instead.
        AdminMenu(
            Icons.Default.Layers,
            tr("Projects", "Progetti"),
            badges.optInt("projects")
        ) {
            openProjects(controller)
        }

        AdminMenu(
            Icons.Default.Groups,
            tr("Users and points", "Utenti e punti"),
            0
        ) {
            openUsers(controller)
        }

        AdminMenu(
            Icons.Default.CardGiftcard,
            tr("Software requests", "Richieste software"),
            badges.optInt("rewards")
        ) {
            openRewards(controller)
        }

        AdminMenu(
            Icons.Default.ConfirmationNumber,
            tr("Support tickets", "Ticket assistenza"),
            badges.optInt("tickets")
        ) {
            openTickets(controller)
        }

        AdminMenu(
            Icons.Default.Email,
            tr("Messages and sponsor requests", "Messaggi e richieste sponsor"),
            badges.optInt("messages")
        ) {
            openMessages(controller)
        }

        AdminMenu(
            Icons.Default.WorkspacePremium,
            tr("Sponsor banners", "Banner sponsor"),
            0
        ) {
            openSponsors(controller)
        }

        AdminMenu(
            Icons.Default.Add,
            tr("New project", "Nuovo progetto"),
            0
        ) {
            openNewProject(controller)
        }

        // Project.list receives the possibly null array from optJSONArray. The section title and
        // its rows appear only when the resulting list is not empty.
        val pendingProjects = Project.list(json.optJSONArray("pending_projects"))

        if (pendingProjects.isNotEmpty()) {
            SectionTitle(
                tr("Projects to approve", "Progetti da approvare"),
                Icons.Default.Schedule
            )
            for (project in pendingProjects) {
                // Every row receives the same reload callback that the caller passed in.
                AdminProjectRow(project, reload)
            }
        }

        // The bottom spacer leaves 30dp of room below the last item at the end of the scroll.
        Spacer(Modifier.height(30.dp))
    }
}
