package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Api
import com.brilezo.app.data.AppConfig
import com.brilezo.app.data.Project
import com.brilezo.app.data.Session
import com.brilezo.app.data.Stats
import com.brilezo.app.data.User
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.go
import com.brilezo.app.ui.goAuth
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.util.L10n
import com.brilezo.app.util.openUrl

// Click handlers of the more screen.

internal fun moreScreenBack(nav: NavHostController) {
    nav.popBackStack()
}

internal fun moreScreenOpenAdmin(nav: NavHostController) {
    go(nav, "admin")
}

internal fun moreScreenOpenAllProjects(nav: NavHostController) {
    // Every query argument is passed, even when empty. An empty cat with template=0 lists projects
    // of all categories.
    go(nav, "projects?cat=&template=0&q=")
}

internal fun moreScreenOpenGames(nav: NavHostController) {
    go(nav, "projects?cat=game&template=0&q=")
}

internal fun moreScreenOpenApps(nav: NavHostController) {
    go(nav, "projects?cat=app&template=0&q=")
}

internal fun moreScreenOpenEbooks(nav: NavHostController) {
    go(nav, "projects?cat=ebook&template=0&q=")
}

internal fun moreScreenOpenTemplates(nav: NavHostController) {
    // The same route with template=1 and no category lists templates.
    go(nav, "projects?cat=&template=1&q=")
}

internal fun moreScreenOpenCommunity(nav: NavHostController) {
    go(nav, "community")
}

internal fun moreScreenOpenRewards(nav: NavHostController) {
    goAuth(nav, "rewards")
}

internal fun moreScreenOpenManuals(nav: NavHostController) {
    goAuth(nav, "manuals")
}

internal fun moreScreenOpenJoin(nav: NavHostController) {
    go(nav, "join")
}

internal fun moreScreenShare(share: (ShareTarget) -> Unit) {
    // Shares the site root path "/".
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
    // Any current language other than Italian switches to "it".
    Session.setLang(context, if (L10n.isIt()) "en" else "it")
}

// Falls back to the API site when no web URL is configured.
internal fun moreScreenOpenSite(context: Context, config: AppConfig) {
    // ifBlank also treats a URL made only of whitespace as missing.
    openUrl(context, config.webUrl.ifBlank { Api.siteUrl })
}

internal fun moreScreenOpenPrivacy(context: Context, config: AppConfig) {
    openUrl(context, config.privacyUrl)
}

internal fun moreScreenOpenTerms(context: Context, config: AppConfig) {
    openUrl(context, config.termsUrl)
}

@Composable
fun CommunityScreen() {
    val nav = localNav.current
    // The key is Unit, so the key never changes and the fetch is not repeated on recomposition;
    // reload is the only way to fetch again.
    val (data, reload) = rememberLoad(Unit) {
        // "stats" is required, because getJSONObject throws when it is missing, while a missing
        // "leaders" or "projects" array comes back as null from optJSONArray and is passed to list
        // as is.
        fetch("/community").map { json ->
            Triple(Stats(json.getJSONObject("stats")), User.list(json.optJSONArray("leaders")), Project.list(json.optJSONArray("projects")))
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar("Community", { nav.popBackStack() })
        LoadBox(data, reload) { (stats, leaders, projects) ->
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionCard("Community") {
                    StatusKeyValue("Projects", stats.projects.toString())
                    StatusKeyValue("Public projects", stats.publicProjects.toString())
                    StatusKeyValue("Users", stats.users.toString())
                    StatusKeyValue("Templates", stats.templates.toString())
                    StatusKeyValue("Comments", stats.comments.toString())
                    StatusKeyValue("Manuals", stats.manuals.toString())
                }
                ScreenCard("Leaderboard") {
                    if (leaders.isEmpty()) Text("No users yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // At most 20 leaders are shown, ranked in the order the server sent them. The
                    // first entry shows rank "1" because the index is zero-based.
                    leaders.take(20).forEachIndexed { index, user ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The minimum width keeps names lined up whether the rank has one
                            // digit or two.
                            Text("${index + 1}", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.widthIn(min = 28.dp))
                            Text(user.displayName, modifier = Modifier.weight(1f))
                            Text("${user.projectsCount}", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                ScreenCard("Recent projects") {
                    if (projects.isEmpty()) Text("No public projects yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only the first 8 projects are listed. An empty list shows just the
                    // placeholder text above.
                    projects.take(8).forEach { ProjectRow(it, nav) }
                }
            }
        }
    }
}
