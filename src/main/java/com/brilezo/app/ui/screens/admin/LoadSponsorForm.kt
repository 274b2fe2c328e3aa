/*
 * fetches the whole sponsor list, picks the entry with the matching id and copies it into the
 * caller's Compose state: the sponsor itself, its active flag and the string form map.
 */
package com.brilezo.app.ui.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.fetch

/** prefills the sponsor form when editing an existing sponsor. */
suspend fun loadSponsorForm(
    id: Int, form: SnapshotStateMap<String, String>,
    existing: MutableState<Sponsor?>, active: MutableState<Boolean>
) {
    // id 0 means a new sponsor, so the form keeps its defaults.
    if (id == 0) return
    // a failed fetch or an unmatched id changes nothing.
    fetch("/admin/sponsors").onSuccess { json ->
        Sponsor.list(json.optJSONArray("sponsors")).firstOrNull { it.id == id }?.let { sponsor ->
            existing.value = sponsor; active.value = sponsor.active
            form.putAll(mapOf(
                "name" to sponsor.name, "url" to (sponsor.url ?: ""), "tagline" to (sponsor.tagline ?: ""),
                "sponsor_type" to sponsor.sponsorType, "tier" to sponsor.tier, "placement" to sponsor.placement,
                "starts_on" to (sponsor.startsOn ?: ""), "ends_on" to (sponsor.endsOn ?: ""), "sort" to sponsor.sort.toString()
            ))
        }
    }
}
