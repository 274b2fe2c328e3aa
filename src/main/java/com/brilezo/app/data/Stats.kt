package com.brilezo.app.data

import org.json.JSONObject

/** Counters read by key from the raw stats object. */
class Stats(private val json: JSONObject) {
    /**
     * optInt returns 0 for an absent or non-numeric key instead of throwing.
     */
    operator fun get(key: String) = json.optInt(key)
}
