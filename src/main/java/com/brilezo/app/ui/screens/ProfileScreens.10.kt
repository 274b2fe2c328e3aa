package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.PointsBar
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

/**
 * Shows the two unlock steps, liking a project and sharing, each marked done from its own flag in
 * `data`.
 */
@Composable private fun manualPanel(data: MeData, nav: NavHostController, onShare: (ShareTarget) -> Unit, onRefresh: () -> Unit) {
    Text(tr("Unlock your manual", "Sblocca il tuo manuale"), fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
    Spacer(Modifier.height(8.dp))
    UnlockStep(data.manualLiked, Icons.Default.Favorite,
        tr("1 like on a project", "1 mi piace a un progetto"), tr("Go to projects", "Vai ai progetti")) { nav.navigate("projects?cat=&template=0&q=") }
    UnlockStep(data.manualShared, Icons.Default.Share,
        tr("1 share on social networks", "1 condivisione sui social"), tr("Share now", "Condividi ora")) { onShare(ShareTarget(data.user.shareLink, "BrileZo")) }
    Text(tr("Each new manual needs a new like and a new share.",
        "Per ogni nuovo manuale servono un nuovo mi piace e una nuova condivisione."), color = C.muted, fontSize = 12.sp)
    // The step checkmarks come only from `data`, so after liking or sharing elsewhere the panel
    // changes only once `onRefresh` supplies new data.
    TextButton(onClick = onRefresh) { Text(tr("Done ↻", "Già fatto ↻")) }
}

/**
 * Shows `points` against `target`, both as a number and as a bar.
 */
@Composable private fun pointsPanel(points: Int, target: Int, cfg: com.brilezo.app.data.AppConfig, onShare: (ShareTarget) -> Unit, data: MeData) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text("$points", fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFFDE68A))
        Text(" / $target ${tr("points", "punti")}", color = C.muted, modifier = Modifier.padding(bottom = 8.dp))
    }
    PointsBar(points, target, Modifier, 14)
    Spacer(Modifier.height(12.dp))
    // Point amounts are read from `cfg`, so the listed rewards follow the app configuration.
    listOf(
        Triple(Icons.Default.Link, "+${cfg.visitPts}", tr("each new person who opens your link", "per ogni persona nuova che apre il tuo link")),
        Triple(Icons.Default.PersonAdd, "+${cfg.referralPts}", tr("each friend who signs up", "per ogni amico che si iscrive")),
        Triple(Icons.Default.Share, "+${cfg.sharePts}", tr("each share (once a day per social)", "per ogni condivisione (una al giorno per social)")),
    ).forEach { (ic, v, desc) ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
            Icon(ic, null, Modifier.size(20.dp), tint = C.cyan); Spacer(Modifier.width(10.dp))
            // The fixed 40dp width keeps the descriptions lined up in one column even when the
            // point amounts differ in length.
            Text(v, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(40.dp))
            Text(desc, color = C.muted, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(8.dp))
    // Shares the same link and title as the share step in the manual panel.
    OutlineButton(text = tr("Share now", "Condividi ora"), icon = Icons.Default.Share,
        onClick = { onShare(ShareTarget(data.user.shareLink, "BrileZo")) })
}

private fun navigateToManuals(nav: NavHostController) { nav.navigate("manuals") }
private fun rewardsText223(s: androidx.compose.runtime.MutableState<String>, it: String) { setRewardsText198(s, it) }
private fun rewardsText225(s: androidx.compose.runtime.MutableState<String>, it: String) { setRewardsText201(s, it) }
private fun rewardsText227(s: androidx.compose.runtime.MutableState<String>, it: String) { setRewardsText204(s, it) }
private fun rewardsText229(s: androidx.compose.runtime.MutableState<String>, it: String) { setRewardsText201(s, it) }
private fun rewardsText231(s: androidx.compose.runtime.MutableState<String>, it: String) { setRewardsText204(s, it) }
private fun rewardsLaunch233(scope: kotlinx.coroutines.CoroutineScope, busyV: androidx.compose.runtime.MutableState<Boolean>, code: androidx.compose.runtime.MutableState<String>, email: androidx.compose.runtime.MutableState<String>, pw: androidx.compose.runtime.MutableState<String>, ctx: android.content.Context, onRefresh: () -> Unit) {
    // The busy flag is set before the coroutine is launched, so it is already true when the block
    // starts running.
    setRewardsFlag207(busyV, true)
    scope.launch(block = rewardsScreenBlock(code, email, pw, ctx, onRefresh, busyV))
}
