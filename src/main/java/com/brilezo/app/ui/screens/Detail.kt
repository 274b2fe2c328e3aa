package com.brilezo.app.ui.screens

import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor

/** Everything the detail screen needs: project, images, like/owner state, share link, related projects and sponsors. */
private class Detail(
    val p: Project,
    val images: List<ImageItem>,
    val liked: Boolean,
    val isOwner: Boolean,
    val shareUrl: String,
    val related: List<Project>,
    val sponsors: List<Sponsor>
)
