package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

/** deletes a sponsor and pops the back stack on success. */
suspend fun deleteSponsor(id: Int, ctx: Context, nav: NavHostController) {
    // on failure the server's error is shown and the screen stays open.
    action("/admin/sponsors/$id/delete").onSuccess { nav.popBackStack() }
        .onFailure { ctx.toast(it.message ?: "") }
}
