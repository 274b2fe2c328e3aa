package com.brilezo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.R
import com.brilezo.app.data.Project
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.shortNum

/** Foto profilo rotonda; senza url mostra le iniziali su sfondo sfumato. */
@Composable
fun Avatar(name: String, url: String?, size: Int = 40) {
    val circle = Modifier.size(size.dp).clip(CircleShape)
    if (!url.isNullOrBlank()) AsyncImage(url, name, circle.background(C.panel2), contentScale = ContentScale.Crop)
    else Box(circle.background(C.grad), contentAlignment = Alignment.Center) {
        val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
            .joinToString("") { it.take(1).uppercase() }
        Text(initials.ifEmpty { "?" }, color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size * .38f).sp)
    }
}

/** Piccola etichetta maiuscola sopra un titolo. */
@Composable
fun Eyebrow(text: String) {
    Text(text.uppercase(), Modifier.padding(top = 12.dp), color = C.cyan, fontSize = 11.sp,
        fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
}

/** Riquadro con icona, numero grande ed etichetta. */
@Composable
fun StatTile(icon: ImageVector, value: String, label: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.clip(shape).background(C.panel).border(1.dp, C.line, shape).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = C.cyan)
        Spacer(Modifier.height(4.dp))
        Text(value, color = C.text, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, maxLines = 1)
        Text(label, color = C.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Icona piccola con un contatore (visite, download, like). */
@Composable
fun MiniStat(icon: ImageVector, value: Int, tint: Color = C.muted) {
    Row(Modifier.padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(14.dp), tint = tint)
        Spacer(Modifier.width(3.dp))
        Text(shortNum(value), color = C.muted, fontSize = 12.sp)
    }
}

/** Pillola di stato: il colore segue il codice di stato, il testo è l'etichetta. */
@Composable
fun StatusChip(status: String, label: String) {
    val color = when (status) {
        "published", "approved", "completed", "delivered", "answered", "active" -> C.green
        "pending", "waiting" -> C.amber
        "open" -> C.cyan
        "in_progress" -> C.violet
        "rejected", "banned" -> C.red
        else -> C.muted
    }
    Pill(label, color)
}

/** Etichetta arrotondata su fondo tenue del suo colore. */
@Composable
fun Pill(text: String, color: Color = C.cyan, textColor: Color? = null) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = .16f))
            .border(1.dp, color.copy(alpha = .45f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = textColor ?: color, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
    )
}

/** Barra dei punti verso l'obiettivo (piena oltre il target). */
@Composable
fun PointsBar(points: Int, target: Int, modifier: Modifier = Modifier, height: Int = 10) {
    val frac = if (target <= 0) 1f else (points.toFloat() / target).coerceIn(0f, 1f)
    Box(modifier.fillMaxWidth().height(height.dp).clip(RoundedCornerShape(50)).background(C.panel2)) {
        Box(Modifier.fillMaxWidth(frac).fillMaxHeight().clip(RoundedCornerShape(50)).background(C.gradPoints))
    }
}

/** Griglia a due colonne di schede progetto (non pigra: sta dentro colonne scorrevoli). */
@Composable
fun ProjectGrid(projects: List<Project>, onClick: (Project) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        projects.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { p -> ProjectCard(p, Modifier.weight(1f)) { onClick(p) } }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun ProjectCard(p: Project, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(modifier.clip(shape).background(C.panel).border(1.dp, C.line, shape).clickable(onClick = onClick)) {
        AsyncImage(p.coverUrl, p.title, Modifier.fillMaxWidth().aspectRatio(16f / 10f).background(C.panel2),
            contentScale = ContentScale.Crop)
        Column(Modifier.padding(10.dp)) {
            Text(p.title, color = C.text, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(p.categoryLabel, color = C.cyan, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                MiniStat(Icons.Default.Visibility, p.views)
                MiniStat(Icons.Default.Download, p.downloads)
                MiniStat(Icons.Default.Favorite, p.likes, C.pink)
            }
        }
    }
}

/** Logo dell'app con il nome. */
@Composable
fun BrandLogo(size: Int = 40) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_logo), "BrileZo", Modifier.size(size.dp))
        Spacer(Modifier.width((size / 4).dp))
        Text("BrileZo", color = C.text, fontWeight = FontWeight.ExtraBold, fontSize = (size * .55f).sp)
    }
}

/** Testo secondario piccolo. */
@Composable
fun SubText(text: String) {
    Text(text, color = C.muted, fontSize = 12.sp)
}

/** Testo a spaziatura fissa (codici, IBAN). */
@Composable
fun Mono(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = C.text, fontFamily = FontFamily.Monospace, fontSize = 14.sp)
}
