package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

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
     * Exact, case-sensitive match, so a role of "Admin" does not count as admin.
     */
    val isAdmin get() = role == "admin"
    @JvmName("isAdminNow") fun isAdmin() = isAdmin

    companion object {
        /**
         * Missing numeric keys read as 0 and a missing "newsletter" as false; role and status fall
         * back to the constructor's defaults when str yields null.
         */
        fun from(o: JSONObject) = User(
            o.optInt("id"),
            o.text("name"),
            o.img("avatar_url"),
            o.optInt("points"),
            o.text("created_at"),
            o.text("email"),
            o.str("role") ?: "user",
            o.str("status") ?: "active",
            o.str("bio"),
            o.str("website"),
            o.str("school"),
            o.optBoolean("newsletter"),
            o.text("referral_code"),
            o.text("share_link"),
            o.text("qr_link"),
            o.optLong("quota_bytes"),
            o.optLong("used_bytes"),
            o.optInt("projects_count"),
            o.optInt("invited"),
        )
        fun list(a: JSONArray?) = a.mapObjects { from(it) }
    }
}
