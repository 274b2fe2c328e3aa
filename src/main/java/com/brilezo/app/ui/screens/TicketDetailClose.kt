package com.brilezo.app.ui.screens

import android.content.Context
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

internal suspend fun ticketDetailClose(
    base: String,
    ctx: Context,
    nav: NavHostController,
) {
  // Pops back only on success; a failed close leaves the screen unchanged and shows the error.
  val r = action("$base/close")
  if (r.isSuccess) {
    toast(ctx, r.getOrThrow().optString("message"))
    nav.popBackStack()
  }
  r.onFailure { toast(ctx, it.message ?: "") }
}
