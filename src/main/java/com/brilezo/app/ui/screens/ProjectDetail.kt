package com.brilezo.app.ui.screens

import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.text
import org.json.JSONObject

/** Everything the detail screen needs: project, images, like/owner state, share link, related projects and sponsors. */
internal class ProjectDetail(
    val project: Project,
    val images: List<ImageItem>,
    val liked: Boolean,
    val isOwner: Boolean,
    val shareUrl: String,
    val related: List<Project>,
    val sponsors: List<Sponsor>
) {
    companion object {
        /** Reads GET /projects/{slug}; only "project" is required (getJSONObject throws without it). */
        fun from(json: JSONObject) = ProjectDetail(
            Project.from(json.getJSONObject("project")), ImageItem.list(json.optJSONArray("images")),
            json.optBoolean("liked"), json.optBoolean("is_owner"), json.text("share_url"),
            Project.list(json.optJSONArray("related")), Sponsor.list(json.optJSONArray("sponsors")),
        )
    }
}
