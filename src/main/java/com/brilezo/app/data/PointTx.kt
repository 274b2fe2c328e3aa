/*
 * Parses points-ledger entries from a JSON array of objects.
 */
package com.brilezo.app.data

import org.json.JSONArray

/** One entry in the points ledger. */
data class PointTx(val id: Int, val delta: Int, val label: String, val createdAt: String) {
    companion object {
        /**
         * A missing id or delta reads as 0 and missing text as ""; a null array gives an empty
         * list.
         */
        fun list(array: JSONArray?) = array.mapObjects {
            PointTx(
                it.optInt("id"),
                it.optInt("delta"),
                it.text("label"),
                it.text("created_at"),
            )
        }
    }
}
