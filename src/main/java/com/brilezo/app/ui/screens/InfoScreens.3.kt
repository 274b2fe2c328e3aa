package com.brilezo.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.Stats
import com.brilezo.app.data.User
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.Eyebrow
import com.brilezo.app.ui.components.ProjectGrid
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.StatTile
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import com.brilezo.app.util.shortNum

/** Community tab body: stats, leaderboard and projects shared by the community. */
@Composable
private fun CommunityContent(controller: NavHostController, data: Triple<Stats, List<User>, List<Project>>) {
    // The Triple's order is fixed: stats first, then leaders, then projects.
    val (stats, leaders, projects) = data
    // Padding comes after verticalScroll, so the horizontal inset applies to the scrolled content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    ) {
        Eyebrow(tr("Free community", "Community gratuita"))
        Text(
            tr(
                "Makers, students and curious people who share free projects. Nobody pays, everyone contributes.",
                "Maker, studenti e curiosi che condividono progetti gratuiti. Nessuno paga, tutti contribuiscono."
            ),
            Modifier.padding(vertical = 8.dp),
            color = C.muted
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tile takes weight 1f, so the three split the row width equally whatever their
            // text length.
            StatTile(Icons.Default.Groups, shortNum(stats["members"]), tr("Members", "Iscritti"), Modifier.weight(1f))
            StatTile(Icons.Default.Layers, shortNum(stats["projects"]), tr("Projects", "Progetti"), Modifier.weight(1f))
            StatTile(Icons.Default.Visibility, shortNum(stats["pageviews"]), tr("Visits", "Visite"), Modifier.weight(1f))
        }
        SectionTitle(tr("Leaderboard", "Classifica"), Icons.Default.EmojiEvents)
        // An empty list shows this placeholder, and the loop below draws no rows.
        if (leaders.isEmpty()) Text(tr("Be the first in the leaderboard!", "Sii il primo in classifica!"), color = C.muted)
        // Rank is the position in the list (zero-based, shown as i + 1), so the list's order
        // decides it. Points are only displayed, never compared.
        leaders.forEachIndexed { i, u ->
            Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                // Highlight the top three places
                val badge = when (i) {
                    0 -> C.amber
                    1 -> Color(0xFFCBD5E1)
                    2 -> Color(0xFFFDBA74)
                    else -> C.panel2
                }
                Box(
                    Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(badge),
                    contentAlignment = Alignment.Center
                ) {
                    // Black text is paired with the three light badge colours chosen above. If the
                    // badge thresholds change, keep this i < 3 check in step.
                    Text(
                        "${i + 1}",
                        color = if (i < 3) Color.Black else C.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                Spacer(Modifier.width(10.dp))
                Avatar(u.name, u.avatarUrl, 34)
                Spacer(Modifier.width(10.dp))
                // This column's weight takes the leftover width, which pushes the points text to
                // the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text(u.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        tr("${u.invited} friends invited", "${u.invited} amici invitati"),
                        color = C.muted,
                        fontSize = 11.sp
                    )
                }
                Text("${u.points} pt", fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(color = C.line)
        }
        // Unlike the leaderboard, an empty project list hides the whole section, including its
        // title.
        if (projects.isNotEmpty()) {
            SectionTitle(tr("Projects from the community", "Progetti della community"), Icons.Default.Groups)
            ProjectGrid(projects) { communityProjectSelected(controller, it) }
        }
        // This spacer leaves room below the last item at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
