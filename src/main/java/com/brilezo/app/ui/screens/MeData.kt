/*
 * Holds the profile screen's data parsed from one JSON response: the user, point history,
 * projects, reward requests, counters and manual-unlock flags. Build it through from, which
 * supplies defaults for absent fields.
 */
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
     * True only once both liked and shared are set.
     */
    val manualReady: Boolean get() = manualLiked && manualShared
    companion object {
        fun from(json: JSONObject): MeData {
            // A missing manual_unlock object becomes an empty one, so both flags read false.
            val unlock = json.optJSONObject("manual_unlock") ?: JSONObject()
            // user is required and throws if absent; a missing threshold becomes 100, the visit
            // cap 20 and other counts 0.
            return MeData(User.from(json.getJSONObject("user")), json.optInt("threshold", 100), json.optInt("invited"), json.optInt("link_visits"), json.optInt("visits_today"), json.optInt("visit_daily_cap", 20), json.optInt("open_tickets"), PointTx.list(json.optJSONArray("history")), Project.list(json.optJSONArray("projects")), RewardRequest.list(json.optJSONArray("requests")), unlock.optBoolean("liked"), unlock.optBoolean("shared"))
        }
    }
}
