/*
 * Turns a reward request JSON object, or an array of them, into an immutable record that holds the
 * request, its delivery fields and the requesting user's details.
 */
package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

data class RewardRequest(
    val id: Int, val softwareType: String, val title: String, val description: String,
    val pointsCost: Int, val status: String, val statusLabel: String,
    val adminNote: String?, val deliveryUrl: String?, val createdAt: String,
    val userId: Int, val userName: String?, val userEmail: String?, val userPoints: Int?,
    val typeLabel: String = softwareType
) {
    val isManual get() = softwareType == "manual"
    companion object {
        /**
         * Builds one request field by field from snake_case keys. user_points becomes null when it
         * is absent or JSON null, not 0, and type_label falls back to software_type.
         */
        fun from(json: JSONObject) = RewardRequest(
            json.optInt("id"), json.text("software_type"), json.text("title"), json.text("description"),
            json.optInt("points_cost"), json.text("status"), json.text("status_label"),
            json.str("admin_note"), json.str("delivery_url"), json.text("created_at"),
            json.optInt("user_id"), json.str("user_name"), json.str("user_email"),
            if (json.isNull("user_points")) null else json.optInt("user_points"),
            json.str("type_label") ?: json.text("software_type")
        )
        fun list(array: JSONArray?) = array.mapObjects { from(it) }
    }
}
