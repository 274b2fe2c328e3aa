package com.brilezo.app.data

import org.json.JSONArray
import org.json.JSONObject

/** A sponsor record. */
data class Sponsor(
    val id: Int,
    val name: String,
    val sponsorType: String,
    val typeLabel: String,
    val tier: String,
    val tierLabel: String,
    val tagline: String?,
    val logoUrl: String?,
    val bannerUrl: String?,
    val url: String?,
    val clickUrl: String?,
    val placement: String,
    val active: Boolean,
    val startsOn: String?,
    val endsOn: String?,
    val impressions: Int,
    val clicks: Int,
    val sort: Int,
) {
    companion object {
        /**
         * Arguments are positional, so their order must follow the property list; most are
         * Strings, so a swap still compiles. Missing numeric keys read as 0 and a missing "active"
         * as false.
         */
        fun from(o: JSONObject) = Sponsor(
            o.optInt("id"),
            o.text("name"),
            o.text("sponsor_type"),
            o.text("type_label"),
            o.text("tier"),
            o.text("tier_label"),
            o.str("tagline"),
            o.img("logo_url"),
            o.img("banner_url"),
            o.str("url"),
            o.str("click_url"),
            o.text("placement"),
            o.optBoolean("active"),
            o.str("starts_on"),
            o.str("ends_on"),
            o.optInt("impressions"),
            o.optInt("clicks"),
            o.optInt("sort"),
        )

        fun list(a: JSONArray?) = a.mapObjects(::from)
    }
}
