/*
 * Holds one user's profile, storage and referral data, built from a JSON object whose snake_case
 * keys map onto the properties, or from an array of such objects.
 */
package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * from passes every argument by position, so any new or reordered property must keep from's
 * argument order in step with this list.
 */
data class User(
    val id: Int,
    val name: String,
    val avatarUrl: String?,
    val points: Int,
    val createdAt: String,
    val email: String = "",
    val role: String = "user",
    val status: String = "active",
    val bio: String? = null,
    val website: String? = null,
    val school: String? = null,
    val newsletter: Boolean = false,
    val referralCode: String = "",
    val shareLink: String = "",
    val qrLink: String = "",
    val quotaBytes: Long = 0,
    val usedBytes: Long = 0,
    val projectsCount: Int = 0,
    val invited: Int = 0,
) {
    /**
     * Only the exact lowercase string "admin" counts; the comparison is case-sensitive.
     */
    val isAdmin get() = role == "admin"
    /**
     * JvmName gives this function its own JVM name so it does not clash with the property getter
     * isAdmin.
     */
    @JvmName("isAdminNow") fun isAdmin() = isAdmin

    companion object {
        /**
         * Missing numeric or boolean keys become 0 or false through org.json's opt methods; role
         * and status fall back to "user" and "active" when str returns null.
         */
        fun from(json: JSONObject) = User(
            json.optInt("id"),
            json.text("name"),
            json.img("avatar_url"),
            json.optInt("points"),
            json.text("created_at"),
            json.text("email"),
            json.str("role") ?: "user",
            json.str("status") ?: "active",
            json.str("bio"),
            json.str("website"),
            json.str("school"),
            json.optBoolean("newsletter"),
            json.text("referral_code"),
            json.text("share_link"),
            json.text("qr_link"),
            json.optLong("quota_bytes"),
            json.optLong("used_bytes"),
            json.optInt("projects_count"),
            json.optInt("invited"),
        )
        fun list(array: JSONArray?) = array.mapObjects { from(it) }
    }
}
