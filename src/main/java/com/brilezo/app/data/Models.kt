package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/** A project category from /config. */
data class Category(val key: String, val label: String)

/** A nullable JSON string. Returns null for missing, JSON null, or the empty string. */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/** A non-null JSON string, defaulting to "". */
fun JSONObject.text(key: String): String = str(key).orEmpty()

/** A nullable image URL string. */
fun JSONObject.img(key: String): String? = str(key)

/**
 * Non-object entries and items for which transform returns null are skipped, so result positions may not
 * match array indices.
 */
fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T?): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
