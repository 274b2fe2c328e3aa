package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * typeLabel defaults to softwareType when the caller omits it.
 */
data class RewardRequest(
    val id: Int, val softwareType: String, val title: String, val description: String,
    val pointsCost: Int, val status: String, val statusLabel: String,
    val adminNote: String?, val deliveryUrl: String?, val createdAt: String,
    val userId: Int, val userName: String?, val userEmail: String?, val userPoints: Int?,
    val typeLabel: String = softwareType
) {
    /**
     * Exact, case-sensitive match on "manual".
     */
    val isManual get() = softwareType == "manual"
    companion object {
        /**
         * A missing or JSON-null user_points gives null rather than 0. type_label falls back to
         * software_type.
         */
        fun from(o: JSONObject) = RewardRequest(
            o.optInt("id"), o.text("software_type"), o.text("title"), o.text("description"),
            o.optInt("points_cost"), o.text("status"), o.text("status_label"),
            o.str("admin_note"), o.str("delivery_url"), o.text("created_at"),
            o.optInt("user_id"), o.str("user_name"), o.str("user_email"),
            if (o.isNull("user_points")) null else o.optInt("user_points"),
            o.str("type_label") ?: o.text("software_type")
        )
        fun list(a: JSONArray?) = a.mapObjects { from(it) }
    }
}
