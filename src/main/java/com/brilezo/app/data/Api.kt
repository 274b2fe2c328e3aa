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
    var siteUrl: String = System.getProperty("brilezo.siteUrl") ?: BuildConfig.SITE_URL
    var token: String? = null
    var onUnauthorized: (() -> Unit)? = null

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): ApiResult {
        val q = if (query.isEmpty()) "" else "?" + form(query)
        return call("GET", path + q, null, null)
    }

    suspend fun post(
        path: String,
        fields: Map<String, String> = emptyMap(),
        files: List<UploadPart> = emptyList(),
    ): ApiResult {
        if (files.isEmpty()) {
            return call("POST", path, "application/x-www-form-urlencoded; charset=utf-8", form(fields).toByteArray())
        }
        val boundary = "----brilezo" + System.nanoTime()
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray())
        fields.forEach { (k, v) ->
            w("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
        }
        files.forEach { f ->
            w("--$boundary\r\nContent-Disposition: form-data; name=\"${f.field}\"; filename=\"${f.fileName}\"\r\n")
            w("Content-Type: ${f.mime}\r\n\r\n"); out.write(f.bytes); w("\r\n")
        }
        w("--$boundary--\r\n")
        return call("POST", path, "multipart/form-data; boundary=$boundary", out.toByteArray())
    }

    private fun form(m: Map<String, String>) =
        m.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    private suspend fun call(method: String, path: String, type: String?, body: ByteArray?): ApiResult =
        withContext(Dispatchers.IO) {
            val result = runCatching {
                val c = URL(siteUrl.trimEnd('/') + "/api" + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15000; c.readTimeout = 30000
                c.setRequestProperty("Accept", "application/json")
                c.setRequestProperty("Accept-Language", L10n.lang)
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", type)
                    c.outputStream.use { it.write(body) }
                }
                val code = c.responseCode
                val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                if (code == 401) onUnauthorized?.invoke()
                if (code in 200..299) ApiResult(true, json, null)
                else ApiResult(false, json, json.str("error") ?: "HTTP $code")
            }
            result.getOrElse {
                ApiResult(false, JSONObject(), if (L10n.isIt) "Errore di connessione." else "Connection error.")
            }
        }
}
