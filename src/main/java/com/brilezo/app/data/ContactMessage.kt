/*
 * Holds one contact message and builds lists of them from a JSON array of objects.
 */
package com.brilezo.app.data

import org.json.JSONArray

data class ContactMessage(
    val id: Int,
    val kind: String,
    val typeLabel: String,
    val name: String,
    val email: String,
    val company: String?,
    val phone: String?,
    val pkg: String?,
    val message: String,
    val isRead: Boolean,
    val createdAt: String,
) {
    companion object {
        /**
         * A null array gives an empty list; a missing id or is_read becomes 0 or false, missing
         * text fields become "", and company, phone and pkg stay null.
         */
        fun list(array: JSONArray?) = array.mapObjects {
            ContactMessage(
                it.optInt("id"),
                it.text("kind"),
                it.text("type_label"),
                it.text("name"),
                it.text("email"),
                it.str("company"),
                it.str("phone"),
                it.str("package"),
                it.text("message"),
                it.optBoolean("is_read"),
                it.text("created_at"),
            )
        }
    }
}
