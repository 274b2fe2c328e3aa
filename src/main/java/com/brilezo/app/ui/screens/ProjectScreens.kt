/*
 * Two screens share one loading pattern: rememberLoad runs a request keyed by its arguments, and
 * LoadBox shows loading, errors and retry until a Load.Ready value arrives. ProjectsScreen keeps
 * three filter states that start from the route arguments, feeds them to GET /projects, and lays
 * the results out in a two-column grid under a header that spans the full row. ProjectDetailScreen
 * loads GET /projects/{slug}, turns the JSON into a ProjectDetail, and hands it to
 * ProjectDetailContent. ProjectDetailContent keeps local like state and an open-image index, and
 * builds one URL list (cover first, then screenshots) for ImageViewer.
 */
package com.brilezo.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.Session
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.LocalShare
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.Load
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.ProjectGrid
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.ui.go
import com.brilezo.app.ui.goAuth
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.copyText
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

/**
 * Project list filtered by category (chips from /config), the templates flag and a search text.
 * The route gives the starting filters; changing one reloads GET /projects.
 */
@Composable
fun ProjectsScreen(cat: String, template: Boolean, q: String) {
    val nav = LocalNav.current
    // Keying remember on the route argument keeps user edits across recompositions, but a new
    // route value resets the filter to that value.
    var category by remember(cat) { mutableStateOf(cat) }
    var onlyTemplates by remember(template) { mutableStateOf(template) }
    var text by remember(q) { mutableStateOf(q) }
    // Each change of a filter reloads; a newer search cancels the one still running.
    val (load, reload) = rememberLoad(category, onlyTemplates, text.trim()) {
        // The template flag is sent as "1" or as an empty string. The trimmed text is both the
        // load key and the query, so typing "app " after "app" leaves the key unchanged and sends
        // no new request.
        fetch("/projects", mapOf("cat" to category, "template" to if (onlyTemplates) "1" else "", "q" to text.trim()))
            .map { Project.list(it.optJSONArray("projects")) }
    }
    val categories = Session.config.categories
    // The templates flag wins over the category for the title. The "All" chip's empty key matches
    // no category unless the config has one, so it falls back to "Projects", as does any unknown
    // key.
    val title = when {
        onlyTemplates -> tr("Demo templates", "Template demo")
        else -> categories.firstOrNull { it.key == category }?.label ?: tr("Projects", "Progetti")
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(title)
        // Fixed(2) gives exactly two columns, so each project card takes half the width and
        // full-row items must ask for maxLineSpan.
        LazyVerticalGrid(
            GridCells.Fixed(2), Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Spanning maxLineSpan makes the filter header take a whole row instead of one of the
            // two cells.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    // The leading "" entry is the "All" chip. Choosing it sets category to "",
                    // which then goes to the server as an empty cat parameter.
                    ChipsRow(listOf("" to tr("All", "Tutti")) + categories.map { it.key to it.label }, category) { category = it }
                    // Flipping the flag changes one of rememberLoad's keys, so the list reloads
                    // with the new filter.
                    FilterChip(
                        selected = onlyTemplates, onClick = { onlyTemplates = !onlyTemplates },
                        label = { Text(tr("Demo templates only", "Solo template demo")) },
                        leadingIcon = { Icon(Icons.Default.Code, null, Modifier.size(16.dp)) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = C.cyan.copy(alpha = .18f), selectedLabelColor = C.cyan,
                            selectedLeadingIconColor = C.cyan, labelColor = C.muted, iconColor = C.muted,
                        ),
                    )
                    // Every keystroke writes text, so each change to the trimmed value starts a
                    // new load.
                    Field(text, { text = it }, tr("Search projects", "Cerca progetti"), Modifier.fillMaxWidth())
                }
            }
            when (val state = load) {
                is Load.Ready -> {
                    val list = state.data
                    // An empty result gets a single full-width box in place of the count and the
                    // cards.
                    if (list.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                        EmptyBox(Icons.Default.SearchOff, tr("No projects found.", "Nessun progetto trovato."))
                    }
                    else {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(tr("${list.size} projects", "${list.size} progetti"), color = C.muted, fontSize = 12.sp)
                        }
                        // Keys come from project ids, so a card keeps its item state when the list
                        // reorders. Navigation uses the slug of the project at index i.
                        items(list.size, key = ListItemKeyProvider({ p: Project -> p.id }, list),
                            contentType = ListItemContentTypeProvider<Project>(NoContentType, list)) { i ->
                            ProjectCard(list[i]) { nav.go("project/${list[i].slug}") }
                        }
                    }
                }
                // Loading and errors (with retry) come from LoadBox; its content is never reached here.
                else -> item(span = { GridItemSpan(maxLineSpan) }) { LoadBox(state, reload) { _: List<Project> -> } }
            }
        }
    }
}

/**
 * One project: cover and screenshots, fields, like, share, links, clone command, related projects,
 * sponsors, a ticket about it and, for the owner, the edit button. [slug] may also be a numeric id.
 */
@Composable
fun ProjectDetailScreen(slug: String) {
    val nav = LocalNav.current
    // mapCatching turns an exception thrown by ProjectDetail.from into a failed result, so a
    // malformed payload reaches LoadBox as an error instead of crashing. Keying on slug reloads
    // when the route changes.
    val (load, reload) = rememberLoad(slug) { fetch("/projects/$slug").mapCatching(ProjectDetail::from) }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Project", "Progetto"), { nav.popBackStack() })
        // ProjectDetailContent emits its children straight into this scrolling Column, so they
        // stack vertically and scroll together with the trailing spacer.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            LoadBox(load, reload) { detail -> ProjectDetailContent(detail) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ProjectDetailContent(detail: ProjectDetail) {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val share = LocalShare.current
    val scope = rememberCoroutineScope()
    val p = detail.project
    // Like state starts from the server's answer and then follows each toggle's reply.
    val liked = remember(detail) { mutableStateOf(detail.liked) }
    val likes = remember(detail) { mutableIntStateOf(p.likes) }
    // The busy flag is not keyed on detail; it only guards against overlapping like requests.
    var liking by remember { mutableStateOf(false) }
    // Index into the viewer's list (cover first, then the screenshots); null when closed.
    var viewer by remember { mutableStateOf<Int?>(null) }
    // The order here fixes the viewer indexes. With a cover and three screenshots, urls has four
    // entries and the cover is index 0.
    val urls = listOfNotNull(p.coverUrl) + detail.images.map { it.url }

    // Tapping the cover opens the viewer at index 0, which is the cover's slot in urls.
    p.coverUrl?.let { cover ->
        AsyncImage(cover, p.title, Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp))
            .clickable { viewer = 0 }, contentScale = ContentScale.Crop)
        Spacer(Modifier.height(10.dp))
    }
    if (detail.images.isNotEmpty()) {
        // The offset skips the cover slot. With a cover present, tapping screenshot i = 1 opens
        // urls[2], which is that same screenshot; without a cover, the offset is 0 and the index
        // is 1.
        val offset = if (p.coverUrl != null) 1 else 0
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(detail.images.size, key = ListItemKeyProvider({ image: ImageItem -> image.id }, detail.images),
                contentType = ListItemContentTypeProvider<ImageItem>(NoContentType, detail.images)) { i ->
                AsyncImage(detail.images[i].url, tr("Screenshot ${i + 1}", "Screenshot ${i + 1}"),
                    Modifier.size(width = 150.dp, height = 100.dp).clip(RoundedCornerShape(10.dp))
                        .clickable { viewer = offset + i }, contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    ProjectBadges(p, withFeatured = true)
    Text(p.title, style = MaterialTheme.typography.headlineSmall)
    // Blank labels are dropped before joining, so "Games" and "" give "Games" with no dangling
    // separator.
    Text(listOf(p.categoryLabel, p.originLabel).filter { it.isNotBlank() }.joinToString(" · "), color = C.muted, fontSize = 13.sp)
    // The name is kept only when non-blank, the email only when showEmail is set, and the date
    // only when fmtDate gives text. When all three drop out, the "By" line is not drawn.
    val author = listOfNotNull(p.authorName.ifBlank { null }, if (p.showEmail) p.authorEmail else null,
        fmtDate(p.createdAt).ifBlank { null })
    if (author.isNotEmpty()) Text(tr("By ", "Di ") + author.joinToString(" · "), color = C.muted, fontSize = 12.sp)
    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        MiniStat(Icons.Default.Visibility, p.views)
        MiniStat(Icons.Default.Download, p.downloads)
        // The count comes from the local likes state rather than p.likes, so it moves as soon as a
        // toggle's reply updates it.
        MiniStat(Icons.Default.Favorite, likes.intValue, C.pink)
        MiniStat(Icons.Default.Share, p.shares)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlineButton(
            if (liked.value) tr("Liked", "Ti piace") else tr("Like", "Mi piace"),
            if (liked.value) Icons.Default.Favorite else Icons.Default.FavoriteBorder, Modifier.weight(1f), C.pink,
        ) {
            // A like needs an account; a second tap while the call runs is ignored.
            if (!Session.isLogged()) nav.go("login")
            else if (!liking) {
                // Setting the flag before launching blocks a second coroutine from starting
                // between the tap and the request.
                liking = true
                // The flag is cleared only after likeProject returns.
                scope.launch { likeProject(p, liked, likes, ctx); liking = false }
            }
        }
        OutlineButton(tr("Share", "Condividi"), Icons.Default.Share, Modifier.weight(1f)) {
            // A blank server share URL falls back to one built from the project's slug path.
            share(ShareTarget(detail.shareUrl.ifBlank { shareUrlFor("/project/${p.slug}") }, p.title, p.id))
        }
    }

    // The section appears when either text is present; the short description is drawn in bold
    // above the full one.
    if (p.shortDesc.isNotBlank() || !p.description.isNullOrBlank()) {
        SectionTitle(tr("Description", "Descrizione"), Icons.Default.Description)
        if (p.shortDesc.isNotBlank()) Text(p.shortDesc, fontWeight = FontWeight.SemiBold)
        p.description?.let { Text(it, Modifier.padding(top = 6.dp), color = C.text) }
    }
    // The Details heading is shown only when at least one of tech stack, platform or tags has
    // content.
    if (!p.techStack.isNullOrBlank() || !p.platform.isNullOrBlank() || p.tags.isNotEmpty()) {
        SectionTitle(tr("Details", "Dettagli"), Icons.Default.Layers)
        p.techStack?.let { DetailLine(tr("Tech stack", "Tecnologie"), it) }
        p.platform?.let { DetailLine(tr("Platform", "Piattaforma"), it) }
        // Tags are prefixed with # and separated by two spaces, so ["kotlin", "app"] shows as
        // "#kotlin  #app".
        if (p.tags.isNotEmpty()) DetailLine("Tag", p.tags.joinToString("  ") { "#$it" })
    }

    SectionTitle(tr("Download", "Scarica"), Icons.Default.Download)
    // Each link button appears only when its URL is non-null and opens it through the context.
    p.githubUrl?.let { gh ->
        GradientButton(tr("Download from GitHub", "Scarica da GitHub"), Icons.Default.Download, Modifier.fillMaxWidth()) { ctx.openUrl(gh) }
        Spacer(Modifier.height(8.dp))
    }
    // The command is shown in monospace with a button that copies exactly the same string.
    p.cloneCmd?.let { cmd ->
        Panel(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Text(tr("Clone command", "Comando per clonare"), color = C.muted, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(cmd, Modifier.weight(1f), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                IconButton(onClick = { ctx.copyText(cmd) }) { Icon(Icons.Default.ContentCopy, tr("Copy", "Copia"), tint = C.cyan) }
            }
        }
    }
    p.demoUrl?.let { demo ->
        OutlineButton(tr("Live demo", "Demo online"), Icons.Default.PlayCircle, Modifier.fillMaxWidth()) { ctx.openUrl(demo) }
        Spacer(Modifier.height(8.dp))
    }
    p.amazonUrl?.let { amazon ->
        OutlineButton(tr("Get it on Amazon Kindle", "Scaricalo su Amazon Kindle"), Icons.Default.MenuBook, Modifier.fillMaxWidth(), C.amber) { ctx.openUrl(amazon) }
        Spacer(Modifier.height(8.dp))
    }
    OutlineButton(tr("Problem with this project? Open a ticket", "Problemi con questo progetto? Apri un ticket"),
        Icons.Default.ConfirmationNumber, Modifier.fillMaxWidth()) {
        // Encoding keeps characters in the title from breaking the route's query string, so "A &
        // B" becomes "A%20%26%20B".
        nav.goAuth("ticket_new?project=" + Uri.encode(p.title))
    }
    // The edit button is shown only when the server marked the viewer as owner, and its route
    // carries the numeric id rather than the slug.
    if (detail.isOwner) {
        Spacer(Modifier.height(8.dp))
        OutlineButton(tr("Edit project", "Modifica progetto"), Icons.Default.Edit, Modifier.fillMaxWidth(), C.amber) {
            nav.go("myproject?id=${p.id}")
        }
    }

    if (detail.sponsors.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        SponsorStrip(detail.sponsors)
    }
    if (detail.related.isNotEmpty()) {
        SectionTitle(tr("Related projects", "Progetti correlati"), Icons.Default.Layers)
        // Tapping a related project pushes its detail route, so Back returns to this project.
        ProjectGrid(detail.related) { nav.go("project/${it.slug}") }
    }

    // A non-null index opens the full-screen viewer over urls. Dismissing it sets the index back
    // to null, which removes the dialog.
    viewer?.let { ImageViewer(urls, it) { viewer = null } }
}

/**
 * Draws a muted "label: " followed by the value on one row.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.padding(vertical = 3.dp)) {
        Text("$label: ", color = C.muted, fontSize = 13.sp)
        Text(value, fontSize = 13.sp)
    }
}
