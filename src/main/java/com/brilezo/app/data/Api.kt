/*
 * Sends requests to the site's JSON API and turns every outcome into an ApiResult instead of
 * throwing. get and post only build the query string or request body; both end in call, which runs
 * on the IO dispatcher, adds the language and bearer-token headers from shared state, and parses
 * the reply as JSON. A 401 reply also runs the onUnauthorized callback. siteUrl and token are
 * plain shared fields, so set them before the calls that depend on them.
 */
package com.brilezo.app.data

import com.brilezo.app.BuildConfig
import com.brilezo.app.util.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The outcome of one API call: [json] is never null, [error] is the server's message on failure. */
class ApiResult(val ok: Boolean, val json: JSONObject, val error: String?)

/**
 * The site's JSON API under `<siteUrl>/api`. The token goes as `Authorization: Bearer`, the UI language as
 * `Accept-Language`; a failed call answers `{"error": "..."}`. The system property `brilezo.siteUrl` points the app
 * at another server (the local stand-in).
 */
object Api {
    /**
     * Read once, when the object is first used. The system property wins over the build setting.
     * Changing the field later affects only calls made after the change.
     */
    var siteUrl: String = System.getProperty("brilezo.siteUrl") ?: BuildConfig.SITE_URL
    /**
     * While this is null, no Authorization header is sent.
     */
    var token: String? = null
    /**
     * Runs on the IO thread inside call, once for each 401 reply, before that call's result is
     * returned.
     */
    var onUnauthorized: (() -> Unit)? = null

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): ApiResult {
        // Each key and value is URL-encoded. For example, {"q": "a b"} becomes "?q=a+b", because
        // URLEncoder writes a space as a plus sign.
        val queryString = if (query.isEmpty()) "" else "?" + form(query)
        return call("GET", path + queryString, null, null)
    }

    suspend fun post(
        path: String,
        fields: Map<String, String> = emptyMap(),
        files: List<UploadPart> = emptyList(),
    ): ApiResult {
        // With no files, the fields go as one urlencoded body. Multipart is used only when at
        // least one file is attached.
        if (files.isEmpty()) {
            return call("POST", path, "application/x-www-form-urlencoded; charset=utf-8", form(fields).toByteArray())
        }
        // nanoTime gives each request its own boundary string.
        val boundary = "----brilezo" + System.nanoTime()
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray())
        // Field values are written raw, not encoded. Each part ends with CRLF before the next
        // delimiter.
        fields.forEach { (name, value) ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        files.forEach { part ->
            write("--$boundary\r\nContent-Disposition: form-data; name=\"${part.field}\"; filename=\"${part.fileName}\"\r\n")
            // The file bytes go unchanged between the part headers and the trailing CRLF.
            write("Content-Type: ${part.mime}\r\n\r\n"); out.write(part.bytes); write("\r\n")
        }
        // The closing delimiter carries the extra "--" that ends the multipart body.
        write("--$boundary--\r\n")
        return call("POST", path, "multipart/form-data; boundary=$boundary", out.toByteArray())
    }

    /**
     * For example, {"a": "x&y"} encodes as "a=x%26y", so a reserved character cannot split a pair.
     */
    private fun form(params: Map<String, String>) =
        params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    private suspend fun call(method: String, path: String, type: String?, body: ByteArray?): ApiResult =
        withContext(Dispatchers.IO) {
            val result = runCatching {
                val conn = URL(siteUrl.trimEnd('/') + "/api" + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Accept-Language", L10n.lang)
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", type)
                    conn.outputStream.use { it.write(body) }
                }
                val code = conn.responseCode
                // errorStream can be null. orEmpty then gives "", which the next line turns into
                // an empty JSONObject.
                val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                // The callback fires before the result is built, whatever the body contains.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) onUnauthorized?.invoke()
                // Only 2xx counts as success. A 3xx reply is read from inputStream but still gives
                // ok false with "HTTP 3xx" unless the body has an error field.
                if (code in 200..299) ApiResult(true, json, null)
                else ApiResult(false, json, json.str("error") ?: "HTTP $code")
            }
            // Any exception above, such as a bad URL, a timeout or no network, becomes a localized
            // connection error with an empty JSON object.
            result.getOrElse {
                ApiResult(false, JSONObject(), if (L10n.isIt) "Errore di connessione." else "Connection error.")
            }
        }
}
