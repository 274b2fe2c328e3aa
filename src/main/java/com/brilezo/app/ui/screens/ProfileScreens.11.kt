package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr

/** Riquadro risposta/consegna (software scaricabile o manuale) di una richiesta premi. */
@Composable
private fun ColumnScope.RewardRequestContent(r: RewardRequest, context: Context) {
    // The weighted title fills the leftover width, which keeps the status chip at the end of the
    // row even for long titles.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(r.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        StatusChip(r.status, r.statusLabel)
    }
    Text(
        "${fmtDate(r.createdAt)} · ${r.pointsCost} ${tr("points","punti")}",
        color = C.muted, fontSize = 12.sp
    )
    // The admin reply note appears only when adminNote is non-null.
    r.adminNote?.let {
        InfoNote(tr("Reply from the admin: ","Risposta dell'amministratore: ") + it, C.indigo, Icons.Default.Chat)
    }
    // Link di consegna (software scaricabile o manuale)
    r.deliveryUrl?.let { url ->
        GradientButton(
            if (r.isManual) tr("Open your manual","Apri il tuo manuale")
            else tr("Download your software","Scarica il tuo software"),
            if (r.isManual) Icons.Default.MenuBook else Icons.Default.Download
        ) { openUrl(context, url) }
    }
}

@Composable
private fun UnlockStep(done: Boolean, icon: ImageVector, label: String, action: String, onAction: () -> Unit) {
    // The first padding sits outside the clip and background, so it spaces rows apart; the second
    // padding sits inside and pads the content. Swapping the order would change which area is
    // rounded and filled.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(if (done) Color(0x2222C55E) else Color(0x0FFFFFFF))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) means 50 percent corners, so the 34dp square becomes a circle.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(50))
                .background(if (done) Color(0xFF22C55E) else Color(0x2222D3EE)),
            contentAlignment = Alignment.Center
        ) {
            // Once done, the step's own icon is replaced by the check. The null description marks
            // the icon as decorative.
            Icon(if (done) Icons.Default.Check else icon, null, Modifier.size(18.dp),
                tint = if (done) Color(0xFF052E16) else C.cyan)
        }
        Spacer(Modifier.width(10.dp))
        Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // A finished step shows only a label with no button, so onAction can't be triggered again.
        if (done) Text(tr("Done","Fatto"), color = Color(0xFF4ADE80), fontWeight = FontWeight.Bold)
        else TextButton(onClick = onAction) {
            Text(action, color = C.cyan, fontWeight = FontWeight.Bold)
        }
    }
}
