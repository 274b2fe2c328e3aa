/*
 * Turns a JSON array of ticket message entries into TicketMessage records, reading each key once
 * per entry.
 */
package com.brilezo.app.data

import org.json.JSONArray

data class TicketMessage(
    val id: Int, val isStaff: Boolean, val author: String, val body: String,
    val attachmentUrl: String?, val createdAt: String
) {
    companion object {
        fun list(array: JSONArray?) = array.mapObjects {
            // A missing or non-boolean is_staff value becomes false through optBoolean.
            TicketMessage(
                it.optInt("id"), it.optBoolean("is_staff"), it.text("author"),
                it.text("body"), it.img("attachment_url"), it.text("created_at")
            )
        }
    }
}
