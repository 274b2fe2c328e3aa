/*
 * Holds the home screen's content parsed from one JSON object: a stats block plus lists of
 * projects and sponsors, built through the companion's from.
 */
package com.brilezo.app.ui.screens

import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.Stats
import org.json.JSONObject

internal class HomeData(
    val stats: Stats,
    val featured: List<Project>,
    val ebooks: List<Project>,
    val templates: List<Project>,
    val community: List<Project>,
    val sponsors: List<Sponsor>
) {
    /**
     * A missing stats object is replaced by an empty one, so Stats is still built.
     */
    companion object {
        /** Reads GET /home: the keys equal the field names; a missing list is empty. */
        fun from(json: JSONObject) = HomeData(
            Stats(json.optJSONObject("stats") ?: JSONObject()),
            Project.list(json.optJSONArray("featured")), Project.list(json.optJSONArray("ebooks")),
            Project.list(json.optJSONArray("templates")), Project.list(json.optJSONArray("community")),
            Sponsor.list(json.optJSONArray("sponsors")),
        )
    }
}
