package com.brilezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.Project
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.BrandLogo
import com.brilezo.app.ui.components.Eyebrow
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.Pill
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.StatTile
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.shortNum
import com.brilezo.app.util.tr

/** Start screen: hero, site counters, featured / ebook / template / community rows and the home sponsors. */
@Composable
fun HomeScreen() {
    val nav = LocalNav.current
    val (load, reload) = rememberLoad(Unit) { fetch("/home").map(HomeData::from) }
    val open: (Project) -> Unit = { nav.go("project/${it.slug}") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BrandLogo(36) }
            IconButton(onClick = { nav.go("more") }) { Icon(Icons.Default.Menu, tr("More", "Altro"), tint = C.text) }
        }
        Spacer(Modifier.height(14.dp))
        Eyebrow(tr("Free projects created with AI", "Progetti gratuiti creati con l'AI"))
        Text(tr("Apps, games, ebooks and demo templates, ready to download",
            "App, giochi, ebook e template demo, pronti da scaricare"),
            style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 6.dp))
        Text(tr("Download them from GitHub, share your link to earn points and get a software made for you.",
            "Scaricali da GitHub, condividi il tuo link per guadagnare punti e ottenere un software fatto per te."),
            color = C.muted)
        Spacer(Modifier.height(12.dp))
        GradientButton(tr("Explore projects", "Esplora i progetti"), Icons.Default.RocketLaunch, Modifier.fillMaxWidth()) {
            nav.go("projects?cat=&template=0&q=")
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlineButton(tr("Templates", "Template"), Icons.Default.Code, Modifier.weight(1f)) { nav.go("projects?cat=&template=1&q=") }
            OutlineButton("Community", Icons.Default.Groups, Modifier.weight(1f)) { nav.go("community") }
        }
        Spacer(Modifier.height(14.dp))
        LoadBox(load, reload) { home ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatTile(Icons.Default.Layers, shortNum(home.stats["projects"]), tr("Projects", "Progetti"), Modifier.weight(1f))
                StatTile(Icons.Default.Groups, shortNum(home.stats["members"]), tr("Members", "Iscritti"), Modifier.weight(1f))
                StatTile(Icons.Default.Download, shortNum(home.stats["downloads"]), tr("Downloads", "Download"), Modifier.weight(1f))
            }
            // A list the server sends empty hides its whole section, title included.
            if (home.featured.isNotEmpty()) {
                SectionTitle(tr("Featured", "In evidenza"), Icons.Default.Star, tr("All", "Tutti")) { nav.go("projects?cat=&template=0&q=") }
                HomeProjectRow(home.featured, open)
            }
            if (home.ebooks.isNotEmpty()) {
                SectionTitle(tr("Free ebooks", "Ebook gratuiti"), Icons.Default.MenuBook, tr("All", "Tutti")) { nav.go("projects?cat=ebook&template=0&q=") }
                HomeProjectRow(home.ebooks, open)
            }
            if (home.templates.isNotEmpty()) {
                SectionTitle(tr("Demo templates", "Template demo"), Icons.Default.Code, tr("All", "Tutti")) { nav.go("projects?cat=&template=1&q=") }
                HomeProjectRow(home.templates, open)
            }
            if (home.community.isNotEmpty()) {
                SectionTitle(tr("From the community", "Dalla community"), Icons.Default.Groups, tr("All", "Tutti")) { nav.go("community") }
                HomeProjectRow(home.community, open)
            }
            if (home.sponsors.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                SponsorStrip(home.sponsors)
            }
        }
        Spacer(Modifier.height(14.dp))
        OutlineButton(tr("More: rewards, manuals, sponsors, info", "Altro: premi, manuali, sponsor, info"),
            Icons.Default.MoreHoriz, Modifier.fillMaxWidth()) { nav.go("more") }
        Spacer(Modifier.height(24.dp))
    }
}

/** A horizontal row of project cards, keyed by project id. */
@Composable
private fun HomeProjectRow(list: List<Project>, onOpen: (Project) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(list.size, key = ListItemKeyProvider({ p: Project -> p.id }, list),
            contentType = ListItemContentTypeProvider<Project>(NoContentType, list)) { i ->
            ProjectCard(list[i], Modifier.width(230.dp)) { onOpen(list[i]) }
        }
    }
}

/** Card of one project: cover, badges, title, category, short description and counters. */
@Composable
internal fun ProjectCard(p: Project, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Panel(modifier, onClick = onClick) {
        Box(Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(10.dp)).background(C.GradSoft),
            contentAlignment = Alignment.Center) {
            if (p.coverUrl != null) AsyncImage(p.coverUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Default.RocketLaunch, null, Modifier.size(36.dp), tint = C.cyan)
        }
        Spacer(Modifier.height(8.dp))
        ProjectBadges(p)
        Text(p.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(p.categoryLabel, color = C.muted, fontSize = 12.sp, maxLines = 1)
        if (p.shortDesc.isNotBlank())
            Text(p.shortDesc, color = C.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MiniStat(Icons.Default.Visibility, p.views)
            MiniStat(Icons.Default.Download, p.downloads)
            MiniStat(Icons.Default.Favorite, p.likes, C.pink)
        }
    }
}

/** The project's flags as small pills (new, featured, template, open source, AI); nothing when none is set. */
@Composable
internal fun ProjectBadges(p: Project, withFeatured: Boolean = false) {
    val badges = listOfNotNull(
        if (p.isNew) tr("NEW", "NUOVO") to C.green else null,
        if (withFeatured && p.featured) tr("Featured", "In evidenza") to C.amber else null,
        if (p.isTemplate) "Template" to C.indigo else null,
        if (p.isOpenSource) "Open source" to C.cyan else null,
        if (p.isAi) "AI" to C.magenta else null,
    )
    if (badges.isNotEmpty()) Row(
        Modifier.padding(bottom = 6.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { badges.forEach { (label, color) -> Pill(label, color) } }
}
