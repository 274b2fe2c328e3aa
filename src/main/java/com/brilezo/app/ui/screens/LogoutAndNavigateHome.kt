/*
 * Logs out on the server, clears the local session, then resets navigation to home.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.navigation.NavHostController
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session

suspend fun logoutAndNavigateHome(ctx: Context, nav: NavHostController) {
    Api.post("/auth/logout")
    Session.logoutLocal(ctx)
    // Inclusive popUpTo clears everything up to and including the old home entry.
    nav.navigate("home") { popUpTo("home") { inclusive = true } }
}
