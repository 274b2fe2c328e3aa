package com.brilezo.app.ui.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.fetch

/** prefills the sponsor form when editing an existing sponsor. */
suspend fun loadSponsorForm(
    id: Int, f: SnapshotStateMap<String, String>,
    existing: MutableState<Sponsor?>, active: MutableState<Boolean>
) {
    // id 0 is a new sponsor, so nothing is prefilled.
    if (id == 0) return
    // looks the sponsor up in the full list; a failed fetch or unknown id leaves the form
    // unchanged.
    fetch("/admin/sponsors").onSuccess { json ->
        Sponsor.list(json.optJSONArray("sponsors")).firstOrNull { it.id == id }?.let { s ->
            existing.value = s; active.value = s.active
            // null fields become "" and sort becomes text, e.g. 3 to "3".
            f.putAll(mapOf(
                "name" to s.name, "url" to (s.url ?: ""), "tagline" to (s.tagline ?: ""),
                "sponsor_type" to s.sponsorType, "tier" to s.tier, "placement" to s.placement,
                "starts_on" to (s.startsOn ?: ""), "ends_on" to (s.endsOn ?: ""), "sort" to s.sort.toString()
            ))
        }
    }
}
