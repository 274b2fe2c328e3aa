/*
 * Builds the admin dashboard screen and the refresh icon it reuses, both as composable lambdas
 * held in an object. The screen fetches one JSON payload from the admin dashboard endpoint through
 * rememberLoad, which returns the load state and a reload callback. The top bar's refresh button,
 * LoadBox's retry and SessionTime all share that one callback. The JSON that LoadBox supplies is
 * read into four totals, which are shown in a scrolling list as two rows of stat cards.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.data.fetch
import com.brilezo.app.util.tr

/**
 * Both lambdas are created once, when the object initializes. adminDashboard only reads
 * refreshIcon when it composes, so the order of the two declarations does not matter.
 */
object ComposableSingletonsAdminScreensKt {

    /**
     * Admin dashboard screen: top bar with back and reload, then the loaded totals.
     */
    internal val adminDashboard: @Composable () -> Unit = {

        val nav = LocalNav.current


        val (d, load) = rememberLoad(Unit) { fetch("/admin/dashboard") }

        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {

            // LocalNav is read at the top of the lambda because a CompositionLocal can only be
            // read during composition, not inside the plain onBack callback.
            TopBar(
                title = tr("Admin panel", "Pannello admin"),
                onBack = { nav.popBackStack() },
                actions = {
                    IconButton(onClick = load, content = refreshIcon)
                }
            )

            // LoadBox gets the load state and the same reload callback for its retry action. Its
            // content lambda receives the JSON object to read the totals from.
            LoadBox(d, onRetry = load) { json ->

                val users = json.optInt("totalUsers")

                // Every total is read once, before the list is built, so all the items below show
                // values from the same payload.
                val apps = json.optInt("totalApps")

                val verifs = json.optInt("totalVerifications")

                val points = json.optInt("totalPoints")


                // A lazy list lets the navigation row, header and stat rows scroll when they are
                // taller than the screen.
                LazyColumn(

                ) {

                    item {

                        AdminNavRow()

                    }


                    item {

                        // SessionTime is handed the reload callback, so it triggers the same
                        // refetch as the top bar button and retry.
                        SessionTime(load)

                        SectionHeader(

                            tr("Overview", "Επισκόπηση")
                        )

                    }


                    item {

                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            Arrangement.spacedBy(10.dp)
                        ) {

                            // Each card has weight(1f), so the two cards share the row width
                            // equally after the padding and the 10 dp gap. On a 360 dp wide screen
                            // that gives (360 − 32 − 10) / 2 = 159 dp per card.
                            StatCard(Icons.Default.Group, users.toString(), tr("users", "χρηστες"), CatIcon, PrimaryDark, Modifier.weight(1f))

                            StatCard(Icons.Default.Apps, apps.toString(), tr("apps", "εφαρμογες"), CatBroadcast, CatColor, Modifier.weight(1f))

                        }

                    }

                    item {

                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            Arrangement.spacedBy(10.dp)
                        ) {

                            // Unlike the first row, these cards pass literal ARGB colors as their
                            // second color instead of named constants.
                            StatCard(Icons.Default.Verified, verifs.toString(), tr("checks", "ελεγχοι"), CatHeadset, Color(0xFF0D9488), Modifier.weight(1f))

                            StatCard(Icons.Default.MonetizationOn, points.toString(), tr("points", "πογτους"), CatGame, Color(0xFFB45309), Modifier.weight(1f))

                        }

                    }
                }


            }

        }

    }


    /**
     * Refresh icon shown inside the top bar's reload button.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, null)
    }

}
