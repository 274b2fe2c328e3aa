/*
 * Deletes a project through the admin or the user path, then toasts the returned message and
 * leaves the screen; failures only show a toast.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import androidx.navigation.NavHostController
import com.brilezo.app.data.action
import com.brilezo.app.util.toast

suspend fun deleteProject(admin: Boolean, id: Int, ctx: Context, nav: NavHostController) {
    val path = if (admin) "/admin/projects/$id/delete" else "/my/projects/$id/delete"
    action(path).onSuccess { toast(ctx, it.optString("message")); nav.popBackStack() }
    .onFailure { toast(ctx, it.message ?: "") }
}
