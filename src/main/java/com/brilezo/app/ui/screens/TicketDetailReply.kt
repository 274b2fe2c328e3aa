/*
 * Posts a reply to the ticket at base/reply, with the body text and an optional image as an
 * attachment part. The status field is sent only when admin is true. On success it shows the
 * server message, clears the body and image state and calls reload; on failure it shows the error
 * message. busy is set back to false on both paths.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.brilezo.app.data.action
import com.brilezo.app.util.imagePart
import com.brilezo.app.util.toast

internal suspend fun ticketDetailReply(
    admin: Boolean,
    base: String,
    shot: MutableState<Uri?>,
    ctx: Context,
    body: MutableState<String>,
    status: MutableState<String>,
    reload: () -> Unit,
    busy: MutableState<Boolean>,
) {
  // With no picked image (shot.value null), parts is empty and only the form fields are sent.
  val parts = listOfNotNull(shot.value?.let { imagePart(ctx, it, "attachment") })
  if (admin) {
    val r = action(
        "$base/reply",
        mapOf(
            "body" to body.value,
            "status" to status.value
        ),
        parts,
    )
    if (r.isSuccess) {
      toast(ctx, r.getOrThrow().optString("message"))
      body.value = ""
      shot.value = null
      reload()
    }
    r.onFailure { toast(ctx, it.message ?: "") }
    busy.value = false
    // Returning here keeps the non-admin request below from also being sent.
    return
  }
  val r = action(
      "$base/reply",
      mapOf("body" to body.value),
      parts,
  )
  if (r.isSuccess) {
    toast(ctx, r.getOrThrow().optString("message"))
    body.value = ""
    shot.value = null
    reload()
  }
  r.onFailure { toast(ctx, it.message ?: "") }
  busy.value = false
}
