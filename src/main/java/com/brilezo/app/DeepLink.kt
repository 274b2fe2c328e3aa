package com.brilezo.app

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brilezo.app.data.Session

/**
 * A site link waiting to be opened: AppRoot reads [route] in composition, navigates once and clears it.
 * `<site>/project/<slug>` opens the project, `<site>/register` the sign-up; a `?ref=` code is kept for sign-up.
 */
object DeepLink {
    var route by mutableStateOf<String?>(null)

    fun handle(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        uri.getQueryParameter("ref")?.takeIf { it.isNotBlank() }?.let { Session.pendingRef = it.trim() }
        val parts = uri.pathSegments
        route = when {
            parts.size >= 2 && parts[0] == "project" -> "project/" + parts[1]
            parts.firstOrNull() == "register" -> "register"
            else -> null
        }
    }
}
