package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.LoadBox
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.components.rememberLoad
import com.brilezo.app.util.tr

@Composable
fun AdminUserScreen(i: Int) { val nav = LocalNav.current; val context = LocalContext.current; val scope = rememberCoroutineScope()
    // The user id i is both the request path segment and the key passed to rememberLoad.
    val (load, reload) = rememberLoad(i) { Api.get("/admin/users/$i") }
    // Held at screen level, outside LoadBox, so the typed password and status text survive reloads
    // of the loaded content; both start empty.
    val pw = remember { mutableStateOf("") }; val ok = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) { TopBar(tr("User","Utente"), { nav.popBackStack() }); LoadBox(load, reload) { u ->
        adminUserLoaded(context, scope, i, reload, pw, ok, nav, u)
    } }
}
