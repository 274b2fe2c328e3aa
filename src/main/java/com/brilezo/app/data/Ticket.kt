/*
 * Maps a ticket's JSON object into an immutable Ticket record, one field per JSON key, and maps a
 * JSON array of such objects into a list of them.
 */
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
         * Missing or non-numeric id and messages_count values become 0 through optInt.
         */
        fun from(json: JSONObject) = Ticket(
            json.optInt("id"), json.text("subject"), json.text("category"), json.text("priority"),
            json.str("device"), json.text("status"), json.text("status_label"),
            json.optInt("messages_count"), json.text("updated_at"), json.text("created_at"),
            json.str("user_name"), json.str("user_email")
        )
        /**
         * Builds each element with from.
         */
        fun list(array: JSONArray?) = array.mapObjects { from(it) }
    }
}
