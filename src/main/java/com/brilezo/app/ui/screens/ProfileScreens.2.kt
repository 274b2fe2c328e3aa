package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.MaterialTheme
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
import com.brilezo.app.data.Session
import com.brilezo.app.data.User
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.PointsBar
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.StatTile
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.copyText
import com.brilezo.app.util.tr

// Click handlers and the points and sharing panels of the profile screen.

fun adminClick(nav: NavHostController) {
    nav.go("admin")
}

@Composable
private fun ColumnScope.pointsPanel(user: User, data: MeData, nav: NavHostController) {
    Text(tr("Your points", "I tuoi punti"), color = C.muted, fontSize = 12.sp)
    Text("${user.points}", color = Color(0xFFFDE68A), fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
    PointsBar(user.points, data.threshold)
    Spacer(Modifier.height(6.dp))
    // The goal message appears once points reach the threshold; otherwise the remaining count is
    // shown, which is then always positive. For example, a threshold of 500 and 320 points reads
    // "180 points left".
    Text(
        if (user.points >= data.threshold) tr("Goal reached! You can request your free software.", "Obiettivo raggiunto! Puoi richiedere il tuo software gratuito.")
        else tr("${data.threshold - user.points} points left to request a free software", "Mancano ${data.threshold - user.points} punti per richiedere un software gratuito"),
        color = C.muted, fontSize = 12.sp,
    )
    Spacer(Modifier.height(10.dp))
    GradientButton(tr("Free software reward", "Premio software gratuito"), Icons.Default.CardGiftcard, onClick = { nav.go("rewards") })
    Spacer(Modifier.height(8.dp))
    OutlineButton(tr("Free manuals (1 like + 1 share)", "Manuali gratis (1 mi piace + 1 condivisione)"), Icons.Default.MenuBook, onClick = { nav.go("manuals") })
}

@Composable
private fun ColumnScope.sharePanel(data: MeData, user: User, context: Context, onShare: (ShareTarget) -> Unit) {
    Text(tr("Share your link and earn points", "Condividi il tuo link e guadagna punti"), style = MaterialTheme.typography.titleMedium)
    // The per-visit and referral values come from Session.config, while the daily cap comes from
    // the profile data, so both sources must be loaded before this renders.
    Text(
        tr("Each new person who opens it is worth ${Session.config.visitPts} point (max ${data.visitCap} per day), each friend who signs up ${Session.config.referralPts} points.", "Ogni persona nuova che lo apre vale ${Session.config.visitPts} punto (max ${data.visitCap} al giorno), ogni amico che si iscrive ${Session.config.referralPts} punti."),
        color = C.muted, fontSize = 12.5.sp, modifier = Modifier.padding(vertical = 6.dp),
    )
    // The displayed link is the same string the Copy and Share buttons use, so what the user sees
    // matches what is sent.
    Text(user.shareLink, color = C.cyan, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp))
        .background(Color(0x99050918)).padding(10.dp).fillMaxWidth())
    Spacer(Modifier.height(10.dp))
    // Each button has weight 1f, so the row is split into two equal halves.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlineButton(tr("Copy", "Copia"), Icons.Default.ContentCopy, Modifier.weight(1f), onClick = { copyText(context, user.shareLink) })
        GradientButton(tr("Share", "Condividi"), Icons.Default.Share, Modifier.weight(1f), onClick = {
            onShare(ShareTarget("${user.shareLink}", "BrileZo"))
        })
    }
    Spacer(Modifier.height(12.dp))
    // The three tiles share the width equally through weight 1f each.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        StatTile(Icons.Default.Link, data.linkVisits.toString(), tr("from your link", "dal tuo link"), Modifier.weight(1f))
        StatTile(Icons.Default.PersonAdd, data.invited.toString(), tr("friends", "amici"), Modifier.weight(1f))
        // This tile shows today's count against the cap; for example, 3 visits with a cap of 10
        // reads "3/10".
        StatTile(Icons.Default.Today, "${data.visitsToday}/${data.visitCap}", tr("today", "oggi"), Modifier.weight(1f))
    }
}

private fun joinClick(nav: NavHostController) {
    nav.go("join")
}
