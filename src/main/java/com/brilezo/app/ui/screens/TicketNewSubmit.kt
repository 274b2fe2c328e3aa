/*
 * Creates a ticket by posting subject, category, priority, device and body to /tickets, with the
 * optional image as an attachment part. On success it shows the server message and replaces this
 * screen with the detail route built from the returned id. On failure it shows the error message.
 * busy is set back to false on both paths.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.ui.go
import com.brilezo.app.util.imagePart
import com.brilezo.app.util.toast

internal suspend fun ticketNewSubmit(
    shot: MutableState<Uri?>,
    ctx: Context,
    subject: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    device: MutableState<String>,
    body: MutableState<String>,
    nav: NavHostController,
    busy: MutableState<Boolean>,
) {
  // An unset image adds no file part, so the ticket is sent with its text fields only.
  val parts = listOfNotNull(shot.value?.let { imagePart(ctx, it, "attachment") })
  val r = action(
      "/tickets",
      mapOf(
          "subject" to subject.value,
          "category" to category.value,
          "priority" to priority.value,
          "device" to device.value,
          "body" to body.value,
      ),
      parts,
  )
  if (r.isSuccess) {
    val o = r.getOrThrow()
    toast(ctx, o.optString("message"))
    // Replace the new-ticket screen with the created ticket's detail screen
    nav.popBackStack()
    go(nav, "ticket/${o.optInt("id")}")
  }
  r.onFailure { toast(ctx, it.message ?: "") }
  // This also runs after navigating away on success, so busy is cleared on both outcomes.
  busy.value = false
}
