package com.brilezo.app.ui.screens

import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.text
import org.json.JSONObject

/** Everything the detail screen needs: project, images, like/owner state, share link, related projects and sponsors. */
internal class Detail(
    val p: Project,
    val images: List<ImageItem>,
    val liked: Boolean,
    val isOwner: Boolean,
    val shareUrl: String,
    val related: List<Project>,
    val sponsors: List<Sponsor>
) {
    companion object {
        /** Reads GET /projects/{slug}; only "project" is required (getJSONObject throws without it). */
        fun from(j: JSONObject) = Detail(
            Project.from(j.getJSONObject("project")), ImageItem.list(j.optJSONArray("images")),
            j.optBoolean("liked"), j.optBoolean("is_owner"), j.text("share_url"),
            Project.list(j.optJSONArray("related")), Sponsor.list(j.optJSONArray("sponsors")),
        )
    }
}
