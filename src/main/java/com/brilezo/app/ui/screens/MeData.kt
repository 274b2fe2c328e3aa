package com.brilezo.app.ui.screens

import com.brilezo.app.data.PointTx
import com.brilezo.app.data.Project
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.User
import org.json.JSONObject

class MeData(
    val user: User,
    val threshold: Int,
    val invited: Int,
    val linkVisits: Int,
    val visitsToday: Int,
    val visitCap: Int,
    val openTickets: Int,
    val history: List<PointTx>,
    val projects: List<Project>,
    val requests: List<RewardRequest>,
    val manualLiked: Boolean = false,
    val manualShared: Boolean = false,
) {
    /**
     * Needs both the like and the share.
     */
    val manualReady: Boolean get() = manualLiked && manualShared
    companion object {
        fun from(j: JSONObject): MeData {
            // A missing manual_unlock object leaves both flags false.
            val unlock = j.optJSONObject("manual_unlock") ?: JSONObject()
            // Only "user" is required and throws if absent; missing threshold becomes 100, missing
            // daily visit cap 20, and other counts 0.
            return MeData(User.from(j.getJSONObject("user")), j.optInt("threshold", 100), j.optInt("invited"), j.optInt("link_visits"), j.optInt("visits_today"), j.optInt("visit_daily_cap", 20), j.optInt("open_tickets"), PointTx.list(j.optJSONArray("history")), Project.list(j.optJSONArray("projects")), RewardRequest.list(j.optJSONArray("requests")), unlock.optBoolean("liked"), unlock.optBoolean("shared"))
        }
    }
}
