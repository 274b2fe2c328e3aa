package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.SponsorPackage
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.util.tr
import androidx.navigation.NavHostController

/**
 * Builds the route as "project/<slug>".
 */
fun communityScreenOpenProject(controller: NavHostController, project: Project) = go(controller, "project/${project.slug}")

@Composable
fun SponsorScreen() {
    val controller = localNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The key is a constant Unit, so it never changes between recompositions.
    val (load, reload) = rememberLoad(keys = arrayOf(Unit)) {
        // optJSONArray yields null instead of throwing when a key is absent. The pair order must
        // match the (sponsors, packages) destructuring below.
        fetch("/sponsors").map { obj ->
            Sponsor.list(obj.optJSONArray("sponsors")) to SponsorPackage.list(obj.optJSONArray("packages"))
        }
    }
    // Form defaults are company and custom. remember keeps edits across recompositions but not
    // across configuration changes.
    val form = remember { mutableStateMapOf(
        "sponsor_type" to "company",
        "package" to "custom",
    ) }
    var imgProcessing by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Become a sponsor", "Diventa sponsor"), onBack = { controller.popBackStack() })
        LoadBox(load, reload) { (sponsors, packages) ->

        }
    }
}
