/*
 * Builds Sponsor values from org.json objects, one constructor argument per snake_case key.
 * Numeric fields and active use opt getters, so a missing or non-numeric key gives 0 or false
 * instead of throwing.
 */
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
         * Arguments are positional, so their order must follow the constructor; swapping two
         * String keys such as tier and tier_label would still compile but put each value in the
         * other's field.
         */
        fun from(json: JSONObject) = Sponsor(
            json.optInt("id"),
            json.text("name"),
            json.text("sponsor_type"),
            json.text("type_label"),
            json.text("tier"),
            json.text("tier_label"),
            json.str("tagline"),
            json.img("logo_url"),
            json.img("banner_url"),
            json.str("url"),
            json.str("click_url"),
            json.text("placement"),
            json.optBoolean("active"),
            json.str("starts_on"),
            json.str("ends_on"),
            json.optInt("impressions"),
            json.optInt("clicks"),
            json.optInt("sort"),
        )

        /**
         * Accepts a null array and lets mapObjects run from on each element.
         */
        fun list(array: JSONArray?) = array.mapObjects(::from)
    }
}
