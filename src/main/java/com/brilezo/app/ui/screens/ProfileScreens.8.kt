package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brilezo.app.data.Session
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.LocalShare
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.util.tr

@Composable
fun RewardsScreen(manual: Boolean = false) {
    val nav = LocalNav.current; val share = LocalShare.current
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    val (me, retry) = rememberMe(); val config = Session.config
    // track is seeded from manual only on first composition. remember has no key, so if manual
    // changes later, the current track is kept.
    var track by remember { mutableStateOf(if (manual) "manual" else "software") }
    var input by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    var given by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(
            if (manual) tr("Free manuals on request", "Manuali gratuiti su richiesta") else tr("Free software reward", "Premio software gratuito"),
            onBack = { nav.popBackStack() }
        )
        // State lives here and goes to rewardsContent as value and setter pairs, so it survives
        // when LoadBox recomposes or retries the loaded content.
        LoadBox(me, retry) { meData -> rewardsContent(manual, nav, scope, ctx, retry, share, config, track, { track = it }, input, { input = it }, hint, { hint = it }, { given = it }, given, meData) }
    }
}
