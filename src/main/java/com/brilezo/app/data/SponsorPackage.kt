/*
 * Maps a JSON array of package objects to SponsorPackage values.
 */
package com.brilezo.app.data

import org.json.JSONArray

/** A sponsor package with the items it includes. */
data class SponsorPackage(
    val key: String,
    val name: String,
    val desc: String,
    val items: List<String>,
) {
    companion object {
        /**
         * optJSONArray yields null when items is absent or not an array, so strings receives a
         * nullable value.
         */
        fun list(array: JSONArray?) = array.mapObjects {
            SponsorPackage(it.text("key"), it.text("name"), it.text("desc"), it.optJSONArray("items").strings())
        }
    }
}
