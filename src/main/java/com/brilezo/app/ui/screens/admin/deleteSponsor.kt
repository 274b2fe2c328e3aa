package com.brilezo.app.ui.screens.admin

import androidx.navigation.NavHostController
import com.brilezo.app.data.action

/** deletes a sponsor and pops the back stack on success. */
suspend fun deleteSponsor(id: Int, nav: NavHostController) {
    // on failure nothing is shown and the screen stays open.
    action("/admin/sponsors/$id/delete").onSuccess { nav.popBackStack() }
}
