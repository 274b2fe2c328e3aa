/*
 * Shows the admin list of sponsor banners, loaded from the "/admin/sponsors" endpoint and turned
 * into Sponsor objects from the "sponsors" array. LoadBox draws the result once the load finishes,
 * using reload to run the same fetch again. Each sponsor row and the top-bar add button navigate
 * through the shared nav controller to the "admin/sponsor" route with an id query parameter.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.components.EmptyBox
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Admin list of sponsor banners; the add button and each sponsor panel open the sponsor editor.
val AdminSponsorsScreen: @Composable () -> Unit = {
    val controller = localNav.current
    val (load, reload) = rememberLoad(Unit) {
        // The Unit key never changes, so this fetch runs when the screen enters composition and
        // after that only when reload is called.
        fetch("/admin/sponsors").map { Sponsor.list(it.optJSONArray("sponsors")) }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Sponsor banners", "Banner sponsor"), { controller.popBackStack() }) {
            // New entries use id 0 on the same route that existing sponsors open with their own
            // id.
            IconButton({ controller.go("admin/sponsor?id=0") }) {
                Icon(Icons.Default.Add, null)
            }
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Each tr call takes the English text first and the Italian text second.
            Text(
                tr(
                    "Active sponsors appear in the home page strip and/or as a banner on the project pages. Views and clicks are counted automatically.",
                    "Gli sponsor attivi appaiono nella fascia della home e/o come banner nelle pagine progetto. Visualizzazioni e click sono contati automaticamente."
                ),
                color = C.muted,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            // The lambda receives the parsed sponsor list only when the load has produced a value.
            LoadBox(load, reload) { list ->
                if (list.isEmpty()) {
                    // The loop below adds no panels for an empty list, so this placeholder is the
                    // only content in that case.
                    EmptyBox(Icons.Default.WorkspacePremium, tr("No sponsors yet.", "Nessuno sponsor ancora."))
                }
                for (sponsor in list) {
                    // The click target carries this sponsor's id, so the editor opens that record.
                    Panel(
                        Modifier.padding(bottom = 8.dp),
                        onClick = { controller.go("admin/sponsor?id=" + sponsor.id) }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.WorkspacePremium,
                                null,
                                Modifier
                                    .padding(end = 10.dp)
                                    .size(34.dp),
                                tint = C.warning
                            )
                            // The weight makes this column fill the free width, which pushes the
                            // edit icon to the right edge.
                            Column(Modifier.weight(1.0f)) {
                                Text(sponsor.name, color = C.text, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                // An active PRO sponsor with 120 impressions and 7 clicks reads
                                // "PRO · 120 views · 7 clicks" in English. A disabled sponsor
                                // shows only "Disabled" in the danger colour, with no tier or
                                // counts.
                                Text(
                                    if (sponsor.active) (if (sponsor.isPro) "PRO" else "Free") + " · " + sponsor.impressions + " " + tr("views", "vis.") + " · " + sponsor.clicks + " " + tr("clicks", "click") else tr("Disabled", "Disattivo"),
                                    color = if (sponsor.active) C.muted else C.danger,
                                    fontSize = 12.sp
                                )
                            }
                            Icon(Icons.Default.Edit, null)
                        }
                    }
                }
            }
        }
    }
}
