/*
 * Parses image id and URL pairs from JSON; a missing url becomes "".
 */
package com.brilezo.app.data

import org.json.JSONArray

data class ImageItem(val id: Int, val url: String) {
    companion object {
        fun list(array: JSONArray?) = array.mapObjects { ImageItem(it.optInt("id"), it.img("url") ?: "") }
    }
}
