/*
 * Renders the admin user list as tappable panels, one per user in list order, and reads the points
 * highlight threshold from the shared Session config.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Session
import com.brilezo.app.data.User
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.StatusChip
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// One panel per user: avatar, name and contact lines, and points and status on the right.
// Tapping a panel opens that user's admin detail page.
@Composable
private fun UserList(nav: NavHostController, users: List<User>) {
    // An empty list renders nothing; every user is composed at once rather than lazily, and each
    // panel's route is built from that user's id.
    users.forEach { u ->
        Panel(Modifier.padding(bottom = 8.dp), onClick = { nav.go("admin/user/${u.id}") }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.name, u.avatarUrl, 38)
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives this column the width left over, so the right-hand points column
                // keeps its natural size beside long names or emails.
                Column(Modifier.weight(1f)) {
                    // The admin suffix is a fixed string not passed through tr, so it shows the
                    // same in both languages.
                    Text(u.name + if (u.isAdmin) " · Admin" else "", fontWeight = FontWeight.Bold)
                    Text("${u.email} · ${u.referralCode}", color = C.muted, fontSize = 11.5.sp)
                    Text(
                        tr("${u.projectsCount} projects · ${u.invited} invited", "${u.projectsCount} progetti · ${u.invited} invitati"),
                        color = C.muted,
                        fontSize = 11.5.sp
                    )
                }
                // With a threshold of 100, a user at 100 points shows in amber and one at 99 in
                // the normal text colour.
                Column(horizontalAlignment = Alignment.End) {
                    // Points at or above the configured threshold are highlighted
                    Text(
                        "${u.points} pt",
                        color = if (u.points >= Session.config.threshold) C.amber else C.text,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Only the exact status "banned" adds the chip; any other status shows nothing
                    // here.
                    if (u.status == "banned") StatusChip("banned", tr("Suspended", "Sospeso"))
                }
            }
        }
    }
}
