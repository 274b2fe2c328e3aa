package com.brilezo.app.ui.screens.admin

import com.brilezo.app.data.fetch
import org.json.JSONObject

/** loads the raw detail JSON for one user from /admin/users/{id}. */
suspend fun fetchAdminUser(id: Int): Result<JSONObject> = fetch("/admin/users/$id")
