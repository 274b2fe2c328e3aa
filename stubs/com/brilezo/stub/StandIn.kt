// Stand-in for the BrileZo site's JSON API, used by the tests and the start command; the real server can't be had here.
// This file: the HTTP side (nanohttpd on 127.0.0.1, a free port): body parsing, /api dispatch, /uploads, site pages.
package com.brilezo.stub

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.MessageDigest

/** The one admin account, and the values /config states (points rules, uploads, texts of the config sections). */
data class StandInSettings(
    val adminEmail: String = "admin@brilezo.test",
    val adminPassword: String = "admin-pass-1",
    val adminName: String = "Admin",
    val visitPoints: Int = 1,
    val visitDailyCap: Int = 20,
    val sharePoints: Int = 1,
    val referralPoints: Int = 10,
    val rewardThreshold: Int = 100,
    val maxImageMb: Int = 5,
    val maxScreens: Int = 8,
    val moderated: Boolean = true,
    val quotaMb: Int = 50,
    /** /config sections, sent as given: creator {name, role, linkedin, photo_url}, app {github_profile, community_repo,
     *  hero_video_url}, donate {paypal_url, kofi_url, buymeacoffee_url, iban, iban_holder}, social {name: url}. */
    val creator: Map<String, String> = emptyMap(),
    val app: Map<String, String> = emptyMap(),
    val donate: Map<String, String> = emptyMap(),
    val social: Map<String, String> = emptyMap(),
)

/** The site's JSON API at `<url>/api/...`, uploads at `<url>/uploads/<name>`, and the site's link pages (`/`, `/register`, `/project/<slug>`). */
class StandIn(val settings: StandInSettings = StandInSettings()) {
    private var port = 0
    val url: String get() = "http://127.0.0.1:$port"
    private val site = Site(settings) { url }
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = handle(session)
    }

    /** Binds 127.0.0.1 on a free port, serving from daemon threads. */
    fun start(): StandIn {
        server.start(60_000, true)   // idle keep-alive sockets outlive the client's own 5 s keep-alive
        port = server.listeningPort
        return this
    }

    fun stop() = server.stop()

    private fun handle(s: IHTTPSession): Response {
        val h = s.headers   // nanohttpd keys are lower case
        val body = readBody(s)
        val lang = if (h["accept-language"].orEmpty().trim().lowercase().startsWith("en")) "en" else "it"
        val cookie = h["cookie"].orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("bzv=") }?.removePrefix("bzv=")
        val visitor = cookie ?: MessageDigest.getInstance("SHA-256").digest((h["remote-addr"] + "|" + h["user-agent"]).toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val token = h["authorization"]?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifEmpty { null }
        val fields = mutableMapOf<String, String>(); val files = mutableMapOf<String, MutableList<FilePart>>()
        val type = h["content-type"].orEmpty()
        when {
            type.startsWith("multipart/form-data", ignoreCase = true) -> multipart(body, type, fields, files)
            body.isNotEmpty() -> fields += form(body.decodeToString())
        }
        val path = s.uri
        // nanohttpd keeps the last query string on a kept-alive connection when a request has none; its parameters are fresh each time
        val req = Req(s.method.name, path.removePrefix("/api"), s.parameters.mapValues { it.value.firstOrNull().orEmpty() }, fields, files, lang, token, visitor)
        return when {
            path == "/api" || path.startsWith("/api/") -> api(req)
            path.startsWith("/uploads/") && s.method == NanoHTTPD.Method.GET -> {
                val u = synchronized(site) { site.uploads[path.removePrefix("/uploads/")] }
                if (u == null) NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found")
                else NanoHTTPD.newFixedLengthResponse(Response.Status.OK, u.mime, ByteArrayInputStream(u.bytes), u.bytes.size.toLong())
            }
            s.method == NanoHTTPD.Method.GET -> {
                val (code, html) = synchronized(site) { site.sitePage(Req("GET", path, req.query, emptyMap(), emptyMap(), lang, token, visitor)) }
                NanoHTTPD.newFixedLengthResponse(status(code), "text/html; charset=utf-8", html)
                    .apply { addHeader("Set-Cookie", "bzv=$visitor; Path=/; Max-Age=31536000") }
            }
            else -> NanoHTTPD.newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed")
        }
    }

    private fun api(req: Req): Response = try {
        when (val out = synchronized(site) { site.dispatch(req) }) {
            is Redirect -> NanoHTTPD.newFixedLengthResponse(Response.Status.FOUND, "text/plain", "").apply { addHeader("Location", out.url) }
            else -> json(200, out as JSONObject)
        }
    } catch (f: Fail) {
        json(f.code, JSONObject().put("error", f.message))
    } catch (e: Exception) {
        json(500, JSONObject().put("error", (if (req.lang == "en") "Server error: " else "Errore del server: ") + e))
    }

    private fun json(code: Int, o: JSONObject) = NanoHTTPD.newFixedLengthResponse(status(code), "application/json; charset=utf-8", o.toString())

    private fun status(code: Int): Response.IStatus = Response.Status.lookup(code) ?: object : Response.IStatus {
        override fun getDescription() = "$code " + if (code == 422) "Unprocessable Entity" else "Error"
        override fun getRequestStatus() = code
    }

    /** The whole body as bytes (read here rather than by nanohttpd's parseBody, which decodes text parts as ASCII). */
    private fun readBody(s: IHTTPSession): ByteArray {
        val len = s.headers["content-length"]?.trim()?.toIntOrNull() ?: return ByteArray(0)
        val buf = ByteArray(len); var off = 0
        while (off < len) { val n = s.inputStream.read(buf, off, len - off); if (n < 0) break; off += n }
        return if (off == len) buf else buf.copyOf(off)
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate { kv ->
        val i = kv.indexOf('=')
        fun dec(x: String) = URLDecoder.decode(x, "UTF-8")
        if (i < 0) dec(kv) to "" else dec(kv.substring(0, i)) to dec(kv.substring(i + 1))
    }

    /** Splits a multipart/form-data body: text parts (UTF-8) into [fields], file parts into [files] by field name, in order. */
    private fun multipart(body: ByteArray, type: String, fields: MutableMap<String, String>, files: MutableMap<String, MutableList<FilePart>>) {
        val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(type)?.groupValues?.get(1) ?: return
        val delim = ("--$boundary").toByteArray()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(body, delim, start)
            if (headEnd < 0 || next < 0 || headEnd > next) break
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val data = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))   // drop the CRLF before the next delimiter
            val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
            val mime = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()?.substringBefore(';')?.lowercase()
            if (name != null) {
                if (fileName == null) fields[name] = data.decodeToString()
                else if (data.isNotEmpty()) files.getOrPut(name) { mutableListOf() } += FilePart(fileName, mime ?: guessMime(fileName), data)
            }
            pos = next
        }
    }

    private fun guessMime(fileName: String) = when (fileName.substringAfterLast('.').lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> "application/octet-stream"
    }

    private fun indexOf(h: ByteArray, n: ByteArray, from: Int): Int {
        outer@ for (i in from..h.size - n.size) {
            for (j in n.indices) if (h[i + j] != n[j]) continue@outer
            return i
        }
        return -1
    }
}
