package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.Project
import com.brilezo.app.data.Session
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun likeProject(p: Project, liked: MutableState<Boolean>, likes: MutableIntState, ctx: Context) {
    // Toggles the like on the server, applies the returned state and shows
    // the server's message when it is not blank.
    action("/projects/${p.id}/like").onSuccess { json ->
        liked.value = json.optBoolean("liked")
        // Takes the server's count instead of adjusting locally, so the display matches the
        // server.
        likes.intValue = json.optInt("likes")
        // Checked with has() because optInt returns 0 for a missing key, which would wipe the
        // points.
        if (json.has("points")) Session.updatePoints(json.optInt("points"))
        json.optString("message").ifBlank { null }?.let { toast(ctx, it) }
    }.onFailure { toast(ctx, it.message ?: "") }
}
