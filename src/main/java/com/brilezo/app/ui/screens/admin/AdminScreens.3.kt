package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Project
import com.brilezo.app.ui.components.MiniStat
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.AdminProjectRowContent(p: Project, scope: CoroutineScope, context: Context, reload: () -> Unit, rejectFor: MutableState<Project?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${p.title}${if (p.featured) " ⭐" else ""}", fontWeight = FontWeight.Bold)
            // A null owner falls back to authorName, so the third field is never the literal
            // "null".
            Text("${p.categoryLabel} · ${p.originLabel} · ${p.owner ?: p.authorName}", color = C.muted, fontSize = 12.sp)
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MiniStat(Icons.Default.Visibility, p.views); MiniStat(Icons.Default.Download, p.downloads); MiniStat(Icons.Default.Favorite, p.likes, C.pink)
            }
        }
        StatusChip(p.status, p.statusLabel)
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every status other than "published" offers Approve, and only "published" offers Hide, so
        // each row always shows exactly one of the two.
        if (p.status != "published") {
            SmallAction(tr("Approve", "Approva"), C.green) { onApproveClick(scope, p, context, reload) }
        } else {
            SmallAction(tr("Hide", "Nascondi"), C.muted) { onHideClick(scope, p, context, reload) }
        }
        // Reject appears only for "pending" rows. It receives only rejectFor, not scope or reload,
        // so this tap itself doesn't reload the list.
        if (p.status == "pending") SmallAction(tr("Reject", "Rifiuta"), C.red) { onRejectClick(rejectFor) }
        // The label follows the current featured flag, matching the star shown in the title.
        SmallAction(tr(if (p.featured) "Unfeature" else "Feature", if (p.featured) "Togli evidenza" else "In evidenza"), C.amber) { onFeatureClick(scope, p, context, reload) }
    }
}
