package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field after webUrl has a default, so a Project can be built without those values.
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
         * Arguments are positional, so their order must match the constructor's parameter order,
         * and adding or moving a field means editing both. Missing or non-numeric counts and ids
         * read as 0, and missing flags read as false, through org.json's optInt and optBoolean
         * defaults.
         */
        fun from(o: JSONObject): Project = Project(
            o.optInt("id"), o.text("slug"), o.text("title"), o.text("category"), o.text("category_label"),
            o.text("origin"), o.text("origin_label"), o.text("short_desc"), o.img("cover_url"),
            o.optBoolean("is_template"), o.optBoolean("is_open_source"), o.optBoolean("is_ai"),
            o.optBoolean("is_new"), o.optBoolean("featured"), o.text("status"), o.text("status_label"),
            o.optInt("views"), o.optInt("downloads"), o.optInt("likes"), o.optInt("shares"),
            o.text("author_name"), o.text("created_at"), o.text("web_url"),
            o.str("description"), o.str("tech_stack"), o.str("platform"), o.optJSONArray("tags").strings(),
            o.str("github_url"), o.str("demo_url"), o.str("amazon_url"), o.str("clone_cmd"),
            o.str("author_email"), o.optBoolean("show_email"),
            o.str("admin_note"), o.str("raw_author_email"), o.str("raw_demo_url"), o.str("raw_tags"),
            o.str("owner")
        )
        /**
         * Builds one Project per array object through from.
         */
        fun list(a: JSONArray?): List<Project> = a.mapObjects(::from)
    }
}
