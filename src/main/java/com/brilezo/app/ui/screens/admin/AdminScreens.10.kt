/*
 * Renders parts of the admin overview: a labelled statistic with an optional hint, and a bar chart
 * of daily visits read from a stats JSON object. The chart takes the "pv" int of each object in
 * the "visits" array, scales every bar against the largest value and draws them on a Canvas.
 * Private helpers send the nav controller to admin routes, and small composables give the text for
 * the reject dialog and its buttons.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.mapObjects
import com.brilezo.app.ui.go
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import org.json.JSONObject

// This part of the file holds the stat block and visits chart of the admin
// overview, the bar drawing, the overview's navigation helpers, and the
// labels of the reject and cancel controls.

@Composable
internal fun ColumnScope.StatBlock(label: String, value: String, hint: String) {
    Text(label, color = C.muted, fontSize = 11.sp)
    Text(value, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    // The hint is drawn only when it has non-whitespace text, so an empty hint leaves no blank
    // line.
    if (hint.isNotBlank()) Text(hint, color = C.muted, fontSize = 11.sp)
}

@Composable
internal fun ColumnScope.VisitsChart(stats: JSONObject) {
    Text(tr("Visits in the last 30 days", "Visite ultimi 30 giorni"), fontWeight = FontWeight.Bold)
    // A visit object without "pv" counts as 0 through optInt.
    val pvs = stats.optJSONArray("visits").mapObjects { it.optInt("pv") }
    // The max is at least 1, so the scaling below never divides by zero. For pv values 2, 5 and 10
    // the max is 10, and a list that is empty or all zeros gives 1.
    val max = pvs.maxOrNull()?.coerceAtLeast(1) ?: 1
    Spacer(Modifier.height(10.dp))
    // The lambda is keyed on pvs and max, so it is rebuilt only when the data changes.
    val draw: DrawScope.() -> Unit = remember(pvs, max) {
        {
            // Each bar gets an equal slice of the width, and coerceAtLeast keeps an empty list
            // from dividing by zero; nothing is then drawn.
            val w = size.width / pvs.size.coerceAtLeast(1)
            pvs.forEachIndexed { i, v ->
                val h = (v.toFloat() / max * size.height).coerceAtLeast(3f)
                // Bars are anchored to the bottom, inset 1.5px on each side. A height floor of 3px
                // keeps zero days visible, and a value of 5 against a max of 10 fills half the
                // canvas height.
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(C.cyan, C.indigo)),
                    topLeft = Offset(i * w + 1.5f, size.height - h),
                    size = Size(w - 3f, h),
                    cornerRadius = CornerRadius(4f)
                )
            }
        }
    }
    Canvas(modifier = Modifier.fillMaxWidth().height(120.dp), onDraw = draw)
}

private fun openProjects(nav: NavHostController) = nav.go("admin/projects")
private fun openUsers(nav: NavHostController) = nav.go("admin/users")
private fun openRewards(nav: NavHostController) = nav.go("admin/rewards")
private fun openTickets(nav: NavHostController) = nav.go("admin/tickets")
private fun openMessages(nav: NavHostController) = nav.go("admin/messages")
private fun openSponsors(nav: NavHostController) = nav.go("admin/sponsors")
/**
 * Id 0 opens the project route for a new project.
 */
private fun openNewProject(nav: NavHostController) = nav.go("admin/project?id=0")

@Composable private fun RejectProjectTitle() = Text(tr("Reject project", "Rifiuta progetto"))
/**
 * Only the reject label is coloured red, setting it apart from cancel.
 */
@Composable private fun RowScope.RejectButtonText() = Text(tr("Reject", "Rifiuta"), color = C.red)
@Composable private fun RowScope.CancelButtonText() = Text(tr("Cancel", "Annulla"))
