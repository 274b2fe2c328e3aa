package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

data class Ticket(
    val id: Int, val subject: String, val category: String, val priority: String,
    val device: String?, val status: String, val statusLabel: String,
    val messagesCount: Int, val updatedAt: String, val createdAt: String,
    val userName: String?, val userEmail: String?
) {
    companion object {
        /**
         * A missing or non-numeric id or messages_count becomes 0 through optInt, so a partial
         * object still yields a Ticket rather than throwing.
         */
        fun from(o: JSONObject) = Ticket(
            o.optInt("id"), o.text("subject"), o.text("category"), o.text("priority"),
            o.str("device"), o.text("status"), o.text("status_label"),
            o.optInt("messages_count"), o.text("updated_at"), o.text("created_at"),
            o.str("user_name"), o.str("user_email")
        )
        fun list(a: JSONArray?) = a.mapObjects { from(it) }
    }
}
