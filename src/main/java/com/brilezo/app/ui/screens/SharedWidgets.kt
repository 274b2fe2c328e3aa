/*
 * Three standalone widgets: a full-screen image pager shown in a dialog, a horizontally scrolling
 * strip of sponsor cards, and a creator band filled from Session.config. The viewer depends only
 * on its URL list, start index and dismiss callback, so the caller owns whether it is open. The
 * sponsor and creator widgets open external links through openUrl with the current context.
 */
package com.brilezo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.brilezo.app.data.Session
import com.brilezo.app.data.Sponsor
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr

/** Visore a schermo intero: scorre tra le immagini partendo da start; la X o Indietro lo chiude. */
@Composable
fun ImageViewer(urls: List<String>, start: Int, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the dialog cover the whole screen instead of a
    // narrow centered window.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The start page is clamped into the list's range: with three URLs and start 5, the
            // pager opens on page 2. An empty list gives the range 0..0, so the start is 0 and the
            // page count is 0.
            val pager = rememberPagerState(start.coerceIn(0, (urls.size - 1).coerceAtLeast(0))) { urls.size }
            // Fit scales each image to show it whole inside the black screen, with no cropping.
            HorizontalPager(pager, Modifier.fillMaxSize()) { i ->
                AsyncImage(urls[i], null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            IconButton(onDismiss, Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Default.Close, tr("Close", "Chiudi"), tint = Color.White)
            }
            // The counter appears only with two or more images, and it adds 1 to the zero-based
            // page, so page 0 of 3 reads "1 / 3".
            if (urls.size > 1) Text("${pager.currentPage + 1} / ${urls.size}",
                Modifier.align(Alignment.BottomCenter).padding(20.dp), color = Color.White, fontSize = 13.sp)
        }
    }
}

/** Fascia orizzontale degli sponsor: logo (o nome) e slogan; il tocco apre il loro sito. */
@Composable
fun SponsorStrip(sponsors: List<Sponsor>) {
    val ctx = LocalContext.current
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        sponsors.forEach { sponsor ->
            val link = sponsor.clickUrl ?: sponsor.url
            val shape = RoundedCornerShape(14.dp)
            Column(
                Modifier.widthIn(min = 120.dp, max = 200.dp).clip(shape).background(C.panel).border(1.dp, C.line, shape)
                    .then(if (link != null) Modifier.clickable { openUrl(ctx, link) } else Modifier)
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo, when present, is shown in its place; otherwise the name appears in
                // bold, cut to one line with an ellipsis.
                if (sponsor.logoUrl != null) AsyncImage(sponsor.logoUrl, sponsor.name, Modifier.height(44.dp).widthIn(max = 160.dp), contentScale = ContentScale.Fit)
                else Text(sponsor.name, color = C.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A tagline is optional and capped at two lines.
                sponsor.tagline?.let { Text(it, color = C.muted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/** Fascia del creatore (da Session.config): foto, nome, ruolo e LinkedIn se presente. */
@Composable
fun CreatorBand() {
    val ctx = LocalContext.current
    val cfg = Session.config
    // The same shape is used for clip and border, so the background and outline corners match.
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(shape).background(C.gradSoft).border(1.dp, C.line, shape).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(cfg.creatorName, cfg.creatorPhoto, 64)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(cfg.creatorName, color = C.text, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            Text(cfg.creatorRole, color = C.cyan, fontSize = 13.sp)
            // The LinkedIn button appears only when a URL is configured. Zero content padding
            // lines its text up with the name and role above.
            cfg.linkedin?.let { url ->
                TextButton({ openUrl(ctx, url) }, contentPadding = PaddingValues(0.dp)) {
                    Text("LinkedIn", color = C.blue, fontSize = 13.sp)
                }
            }
        }
    }
}
