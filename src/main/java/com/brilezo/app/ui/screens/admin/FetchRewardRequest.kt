package com.brilezo.app.ui.screens.admin

import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.fetch

/** loads a single reward request from /admin/rewards/{id}. */
suspend fun fetchRewardRequest(id: Int): Result<RewardRequest> =
    fetch("/admin/rewards/$id").map { RewardRequest.from(it.getJSONObject("request")) }
