/*
 * Builds an immutable settings record from a JSON document. Its top-level sections (points,
 * uploads, creator, app, links, donate, social, plus the category and sponsor package arrays) each
 * fill one group of fields. Each numeric, boolean and map read falls back to the constructor's own
 * default or to an empty value when a key or section is missing, and the named creator and app
 * strings do the same when their lookup gives null.
 */
package com.brilezo.app.data

import org.json.JSONObject

/** App configuration read from JSON. Hand-parsed (no codegen). */
data class AppConfig(
    val visitPts: Int = 1,
    val visitCap: Int = 20,
    val sharePts: Int = 1,
    val referralPts: Int = 10,
    val threshold: Int = 100,
    val maxImageMb: Int = 5,
    val maxScreens: Int = 8,
    val moderated: Boolean = true,
    val categories: List<Category> = emptyList(),
    val creatorName: String = "Jordan Example",
    val creatorRole: String = "Full Stack Developer",
    val linkedin: String? = null,
    val creatorPhoto: String? = null,
    val githubProfile: String = "https://github.com/example-user",
    val communityRepo: String = "",
    val videoUrl: String? = null,
    val donate: Map<String, String> = emptyMap(),
    val social: Map<String, String> = emptyMap(),
    val packages: List<SponsorPackage> = emptyList(),
    val privacyUrl: String = "",
    val termsUrl: String = "",
    val webUrl: String = ""
) {
    companion object {
        fun from(json: JSONObject): AppConfig {
            // A missing section, or one that is not an object, becomes an empty object, so each
            // lookup below reaches its fallback instead of failing on null.
            val points = json.optJSONObject("points") ?: JSONObject()
            val uploads = json.optJSONObject("uploads") ?: JSONObject()
            val creator = json.optJSONObject("creator") ?: JSONObject()
            val app = json.optJSONObject("app") ?: JSONObject()
            val links = json.optJSONObject("links") ?: JSONObject()
            // The numeric fallbacks repeat the constructor defaults, and optInt also returns them
            // when a value cannot be read as a number, so "visit": "abc" gives visitPts 1.
            return AppConfig(
                visitPts = points.optInt("visit", 1),
                visitCap = points.optInt("visit_daily_cap", 20),
                sharePts = points.optInt("share", 1),
                referralPts = points.optInt("referral", 10),
                threshold = points.optInt("reward_threshold", 100),
                maxImageMb = uploads.optInt("max_image_mb", 5),
                maxScreens = uploads.optInt("max_screens", 8),
                moderated = uploads.optBoolean("moderated", true),
                categories = json.optJSONArray("categories").mapObjects {
                    Category(it.text("key"), it.text("label"))
                },
                creatorName = creator.str("name") ?: "Jordan Example",
                creatorRole = creator.str("role") ?: "Full Stack Developer",
                linkedin = creator.str("linkedin"),
                creatorPhoto = creator.img("photo_url"),
                githubProfile = app.str("github_profile") ?: "https://github.com/example-user",
                communityRepo = app.text("community_repo"),
                videoUrl = app.str("hero_video_url"),
                donate = json.optJSONObject("donate").toStringMap(),
                social = json.optJSONObject("social").toStringMap(),
                packages = SponsorPackage.list(json.optJSONArray("sponsor_packages")),
                privacyUrl = links.text("privacy"),
                termsUrl = links.text("terms"),
                webUrl = links.text("web")
            )
        }

        /** Reads all keys as strings, dropping blank values; null gives an empty map. */
        private fun JSONObject?.toStringMap(): Map<String, String> {
            // A missing donate or social section gives an empty map rather than null, so callers
            // can iterate over it without null checks.
            if (this == null) return emptyMap()
            // Entries are filled from the object's key iterator, and blank values are dropped
            // after conversion, so {"a": "", "b": "x"} yields only b.
            return keys().asSequence().associateWith { optString(it) }
                .filterValues { it.isNotBlank() }
        }
    }
}
