/*
 * Holds one project record as an immutable value and builds it from org.json objects, singly or
 * from an array. The companion's from maps snake_case keys onto the constructor by position, and
 * list hands from to mapObjects for an array.
 */
package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The first 23 parameters have no default, while the detail fields after webUrl default to null,
 * false or an empty list.
 */
data class Project(
    val id: Int, val slug: String, val title: String,
    val category: String, val categoryLabel: String,
    val origin: String, val originLabel: String,
    val shortDesc: String, val coverUrl: String?,
    val isTemplate: Boolean, val isOpenSource: Boolean, val isAi: Boolean,
    val isNew: Boolean, val featured: Boolean,
    val status: String, val statusLabel: String,
    val views: Int, val downloads: Int, val likes: Int, val shares: Int,
    val authorName: String, val createdAt: String, val webUrl: String,
    val description: String? = null,
    val techStack: String? = null,
    val platform: String? = null,
    val tags: List<String> = emptyList(),
    val githubUrl: String? = null,
    val demoUrl: String? = null,
    val amazonUrl: String? = null,
    val cloneCmd: String? = null,
    val authorEmail: String? = null,
    val showEmail: Boolean = false,
    val adminNote: String? = null,
    val rawAuthorEmail: String? = null,
    val rawDemoUrl: String? = null,
    val rawTags: String? = null,
    val owner: String? = null
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor exactly; swapping
         * two String arguments still compiles but fills the wrong fields. Per org.json, missing
         * counts become 0 and missing flags false, and optJSONArray gives null for an absent or
         * non-array tags value before strings is called.
         */
        fun from(json: JSONObject): Project = Project(
            json.optInt("id"), json.text("slug"), json.text("title"), json.text("category"), json.text("category_label"),
            json.text("origin"), json.text("origin_label"), json.text("short_desc"), json.img("cover_url"),
            json.optBoolean("is_template"), json.optBoolean("is_open_source"), json.optBoolean("is_ai"),
            json.optBoolean("is_new"), json.optBoolean("featured"), json.text("status"), json.text("status_label"),
            json.optInt("views"), json.optInt("downloads"), json.optInt("likes"), json.optInt("shares"),
            json.text("author_name"), json.text("created_at"), json.text("web_url"),
            json.str("description"), json.str("tech_stack"), json.str("platform"), json.optJSONArray("tags").strings(),
            json.str("github_url"), json.str("demo_url"), json.str("amazon_url"), json.str("clone_cmd"),
            json.str("author_email"), json.optBoolean("show_email"),
            json.str("admin_note"), json.str("raw_author_email"), json.str("raw_demo_url"), json.str("raw_tags"),
            json.str("owner")
        )
        /**
         * Takes a nullable array and passes from to mapObjects for its elements.
         */
        fun list(array: JSONArray?): List<Project> = array.mapObjects(::from)
    }
}
