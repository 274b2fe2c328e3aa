// Stand-in for the BrileZo site's JSON API, used by the tests and the start command; the real server can't be had here.
// This file: the in-memory state, the JSON shapes the app reads, and the IT/EN label tables.
package com.brilezo.stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A failed call: answered as HTTP [code] with `{"error": message}`. */
internal class Fail(val code: Int, message: String) : Exception(message)

/** A handler answer that is a redirect rather than JSON. */
internal class Redirect(val url: String)

internal class FilePart(val name: String, val mime: String, val bytes: ByteArray)

/** One request as the handlers see it; [path] is without the `/api` prefix. */
internal class Req(
    val method: String, val path: String, val query: Map<String, String>, val fields: Map<String, String>,
    val files: Map<String, List<FilePart>>, val lang: String, val token: String?, val visitor: String,
) {
    fun f(k: String) = fields[k]?.trim().orEmpty()
    fun has(k: String) = fields.containsKey(k)
    fun flag(k: String) = fields[k]?.trim()?.lowercase() in setOf("1", "true", "on", "yes")
    fun q(k: String) = query[k]?.trim().orEmpty()
}

internal class Account(
    val id: Int, var name: String, var email: String, var salt: String, var hash: String, var role: String,
    val createdAt: String, val referralCode: String, val referredBy: Int?, var quotaBytes: Long,
) {
    var status = "active"; var points = 0; var bio = ""; var website = ""; var school = ""; var newsletter = false
    var avatar: String? = null; var resetToken: String? = null
    /** Sequence number of the last manual request: a new manual needs a like and a share made after it. */
    var manualSeq = 0L
}

internal class Tx(val id: Int, val userId: Int, val delta: Int, val kind: String, val arg: String, val at: String)
internal class Upload(val name: String, val mime: String, val bytes: ByteArray, val ownerId: Int)
internal class Proj(val id: Int, val slug: String, val ownerId: Int, val createdAt: String) {
    val t = mutableMapOf<String, String>()          // text fields, keyed as the form sends them
    val flags = mutableSetOf<String>()               // is_template, is_open_source, is_ai, show_email
    var status = "pending"; var featured = false; var isNew = false; var adminNote = ""
    var cover: String? = null; var views = 0; var downloads = 0; var shares = 0; var updatedAt = createdAt
}
internal class Img(val id: Int, val projectId: Int, val upload: String)
internal class Like(val userId: Int, val projectId: Int, val seq: Long)
internal class ShareEv(val userId: Int?, val platform: String, val day: LocalDate, val projectId: Int?, val seq: Long)
internal class Ticket(val id: Int, val userId: Int, val subject: String, val category: String, val priority: String, val device: String, val createdAt: String) {
    var status = "open"; var updatedAt = createdAt
}
internal class TMsg(val id: Int, val ticketId: Int, val staff: Boolean, val authorId: Int, val body: String, val attachment: String?, val createdAt: String)
internal class Reward(val id: Int, val userId: Int, val type: String, val title: String, val description: String, val cost: Int, val createdAt: String) {
    var status = "pending"; var adminNote = ""; var deliveryUrl = ""
}
internal class SponsorRec(val id: Int) {
    var name = ""; var sponsorType = "company"; var tier = "supporter"; var tagline = ""; var url = ""; var placement = "both"
    var active = true; var startsOn = ""; var endsOn = ""; var sort = 0; var logo: String? = null; var banner: String? = null
    var impressions = 0; var clicks = 0
}
internal class Contact(
    val id: Int, val kind: String, val name: String, val email: String, val company: String, val phone: String,
    val pkg: String, val sponsorType: String, val message: String, val createdAt: String,
) { var isRead = false }
internal class Visit(val referrerId: Int, val visitor: String, val day: LocalDate, val credited: Boolean)
internal class PageView(val day: LocalDate, val page: String, val visitor: String)

/** All state of one stand-in; every answer is computed from it. Calls run one at a time (the server locks this). */
internal open class Store(val settings: StandInSettings, val base: () -> String) {
    val users = linkedMapOf<Int, Account>(); val tokens = mutableMapOf<String, Int>(); val txs = mutableListOf<Tx>()
    val uploads = mutableMapOf<String, Upload>(); val projects = linkedMapOf<Int, Proj>(); val images = linkedMapOf<Int, Img>()
    val likes = mutableListOf<Like>(); val shares = mutableListOf<ShareEv>(); val tickets = linkedMapOf<Int, Ticket>()
    val tmsgs = mutableListOf<TMsg>(); val rewards = linkedMapOf<Int, Reward>(); val sponsors = linkedMapOf<Int, SponsorRec>()
    val contacts = linkedMapOf<Int, Contact>(); val visits = mutableListOf<Visit>(); val pageviews = mutableListOf<PageView>()
    private var nextId = 0; private var seq = 0L
    private val rnd = SecureRandom()
    lateinit var r: Req

    fun newId() = ++nextId
    fun nextSeq() = ++seq

    init {
        val a = newAccount(settings.adminName, settings.adminEmail, settings.adminPassword, null)
        a.role = "admin"
    }

    // ---------- language, errors, time ----------
    fun tr(en: String, it: String) = if (r.lang == "en") en else it
    fun fail(code: Int, en: String, it: String): Nothing = throw Fail(code, tr(en, it))
    fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    fun today(): LocalDate = LocalDate.now()

    // ---------- accounts ----------
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    fun randomHex(n: Int) = hex(ByteArray(n).also(rnd::nextBytes))
    fun hash(salt: String, pw: String) = hex(MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()))
    fun checkPassword(a: Account, pw: String) = hash(a.salt, pw) == a.hash
    fun setPassword(a: Account, pw: String) { a.salt = randomHex(16); a.hash = hash(a.salt, pw) }

    fun newAccount(name: String, email: String, pw: String, referredBy: Int?): Account {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..8).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("") while (users.values.any { it.referralCode == code })
        val salt = randomHex(16)
        val a = Account(newId(), name, email, salt, hash(salt, pw), "user", now(), code, referredBy, settings.quotaMb * 1024L * 1024L)
        users[a.id] = a
        return a
    }

    fun issueToken(a: Account): String = randomHex(32).also { tokens[it] = a.id }
    fun userByEmail(email: String) = users.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    /** The caller, or null without a (valid) token. A banned caller gets 403. */
    fun meOrNull(): Account? {
        val a = r.token?.let { tokens[it] }?.let { users[it] } ?: return null
        if (a.status == "banned") fail(403, "Your account is suspended.", "Il tuo account è sospeso.")
        return a
    }
    fun me(): Account = meOrNull() ?: if (r.token == null) fail(401, "Please log in to continue.", "Accedi per continuare.")
        else fail(401, "Your session has expired: please log in again.", "La sessione è scaduta: accedi di nuovo.")
    fun admin(): Account = me().also { if (it.role != "admin") fail(403, "Access reserved to administrators.", "Accesso riservato agli amministratori.") }

    /** Adds [delta] points with a ledger entry; the label is rendered per language from [kind] and [arg]. */
    fun credit(a: Account, delta: Int, kind: String, arg: String) {
        a.points += delta
        txs += Tx(newId(), a.id, delta, kind, arg, now())
    }

    // ---------- uploads ----------
    fun uploadUrl(name: String?) = name?.let { base() + "/uploads/" + it }
    fun usedBytes(a: Account) = uploads.values.filter { it.ownerId == a.id }.sumOf { it.bytes.size.toLong() }
    fun dropUpload(name: String?) { if (name != null) uploads.remove(name) }

    /** Checks the parts (images, size, owner's quota) before anything is stored. */
    fun checkFiles(owner: Account, parts: List<FilePart>, freed: Long = 0) {
        val max = settings.maxImageMb * 1024L * 1024L
        for (p in parts) {
            if (!p.mime.startsWith("image/")) fail(422, "Only images can be uploaded.", "Si possono caricare solo immagini.")
            if (p.bytes.size > max) fail(422, "Image too large (max ${settings.maxImageMb} MB).", "Immagine troppo grande (max ${settings.maxImageMb} MB).")
        }
        if (owner.role != "admin" && usedBytes(owner) - freed + parts.sumOf { it.bytes.size.toLong() } > owner.quotaBytes)
            fail(422, "Not enough storage space left for these images.", "Spazio insufficiente per queste immagini.")
    }
    fun store(owner: Account, p: FilePart): String {
        val ext = when (p.mime) { "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"; "image/jpeg" -> "jpg"; else -> "bin" }
        val name = randomHex(8) + "." + ext
        uploads[name] = Upload(name, p.mime, p.bytes, owner.id)
        return name
    }

    // ---------- validation helpers ----------
    fun isEmail(s: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(s)
    /** A link as typed: blank stays blank, a missing scheme gets https://, anything else that is not a URL fails. */
    fun link(s: String, en: String, it: String): String {
        if (s.isBlank()) return ""
        val u = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(s)) s else "https://$s"
        if (!Regex("^https?://[^\\s/]+\\S*$").matches(u)) fail(422, "$en: invalid link.", "$it: link non valido.")
        return u
    }
    fun slugFor(title: String): String {
        val s = Normalizer.normalize(title, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(60).trim('-').ifBlank { "project" }
        var slug = s; var n = 2
        while (projects.values.any { it.slug == slug } || slug.all(Char::isDigit)) slug = "$s-${n++}"
        return slug
    }

    // ---------- label tables (key -> EN, IT) ----------
    val categories = linkedMapOf("software" to ("Software" to "Software"), "app" to ("App" to "App"), "game" to ("Game" to "Gioco"),
        "web" to ("Website" to "Sito web"), "ebook" to ("Kindle ebook" to "Ebook Kindle"), "other" to ("Other" to "Altro"))
    val origins = linkedMapOf("official" to ("Official" to "Ufficiale"), "school" to ("School project" to "Progetto scolastico"),
        "personal" to ("Personal project" to "Progetto personale"))
    val projectStatuses = linkedMapOf("published" to ("Published" to "Pubblicato"), "pending" to ("Pending review" to "In attesa di revisione"),
        "hidden" to ("Hidden" to "Nascosto"), "rejected" to ("Rejected" to "Rifiutato"))
    val ticketStatuses = linkedMapOf("open" to ("Open" to "Aperto"), "waiting" to ("Waiting for your reply" to "In attesa di tua risposta"),
        "answered" to ("Answered" to "Risposto"), "closed" to ("Closed" to "Chiuso"))
    val ticketCategories = setOf("software", "hardware", "account", "other")
    val priorities = setOf("low", "normal", "high")
    val rewardStatuses = linkedMapOf("pending" to ("Pending" to "In attesa"), "in_progress" to ("In progress" to "In lavorazione"),
        "completed" to ("Completed" to "Completata"), "rejected" to ("Rejected" to "Rifiutata"))
    val rewardTypes = linkedMapOf("software" to ("Software" to "Software"), "app" to ("App" to "App"), "game" to ("Game" to "Gioco"),
        "web" to ("Website" to "Sito web"), "ai" to ("AI tool" to "Strumento AI"), "other" to ("Other" to "Altro"), "manual" to ("Manual" to "Manuale"))
    val sponsorTypes = linkedMapOf("company" to ("Company" to "Azienda"), "private" to ("Individual" to "Privato"),
        "association" to ("Association" to "Associazione"), "other" to ("Other" to "Altro"))
    val tiers = linkedMapOf("gold" to ("Gold" to "Oro"), "silver" to ("Silver" to "Argento"), "bronze" to ("Bronze" to "Bronzo"),
        "supporter" to ("Supporter" to "Sostenitore"))
    val placements = setOf("home", "sidebar", "both")
    val platforms = linkedMapOf("facebook" to ("Facebook" to "Facebook"), "instagram" to ("Instagram" to "Instagram"),
        "whatsapp" to ("WhatsApp" to "WhatsApp"), "x" to ("X" to "X"), "telegram" to ("Telegram" to "Telegram"),
        "linkedin" to ("LinkedIn" to "LinkedIn"), "copy" to ("copied link" to "link copiato"), "native" to ("other apps" to "altre app"))

    fun pts(n: Int) = if (n == 1 || n == -1) tr("$n point", "$n punto") else tr("$n points", "$n punti")
    fun label(table: Map<String, Pair<String, String>>, key: String) = table[key]?.let { tr(it.first, it.second) } ?: key
    fun keyed(table: Map<String, Pair<String, String>>) = table.keys.map { obj("key" to it, "label" to label(table, it)) }

    fun txLabel(t: Tx) = when (t.kind) {
        "visit" -> tr("Visit from your link", "Visita dal tuo link")
        "share" -> tr("Share: ", "Condivisione: ") + label(platforms, t.arg)
        "referral" -> tr("Friend signed up: ", "Amico iscritto: ") + t.arg
        "reward" -> tr("Reward request: ", "Richiesta premio: ") + t.arg
        "refund" -> tr("Refund: ", "Rimborso: ") + t.arg
        else -> t.arg.ifBlank { tr("Adjustment by the staff", "Rettifica dello staff") }
    }

    fun packages() = listOf(
        obj("key" to "bronze", "name" to tr("Bronze", "Bronzo"), "desc" to tr("Your name among the supporters", "Il tuo nome tra i sostenitori"),
            "items" to listOf(tr("Logo on the sponsors page", "Logo nella pagina sponsor"), tr("Thanks on social networks", "Ringraziamento sui social"))),
        obj("key" to "silver", "name" to tr("Silver", "Argento"), "desc" to tr("Visible on every project page", "Visibile in ogni pagina progetto"),
            "items" to listOf(tr("Everything in Bronze", "Tutto di Bronzo"), tr("Banner on project pages", "Banner nelle pagine progetto"))),
        obj("key" to "gold", "name" to tr("Gold", "Oro"), "desc" to tr("Maximum visibility", "Massima visibilità"),
            "items" to listOf(tr("Everything in Silver", "Tutto di Argento"), tr("Banner on the home page", "Banner nella home"),
                tr("A project made for you", "Un progetto realizzato per te"))),
    )

    // ---------- derived values ----------
    fun liveSponsor(s: SponsorRec): Boolean {
        val d = today().toString()
        return s.active && (s.startsOn.isBlank() || s.startsOn <= d) && (s.endsOn.isBlank() || s.endsOn >= d)
    }
    fun manualLiked(a: Account) = likes.any { it.userId == a.id && it.seq > a.manualSeq }
    fun manualShared(a: Account) = shares.any { it.userId == a.id && it.seq > a.manualSeq }
    fun invited(a: Account) = users.values.filter { it.referredBy == a.id }
    fun published() = projects.values.filter { it.status == "published" }.sortedByDescending { it.id }
    fun canSee(p: Proj, a: Account?) = p.status == "published" || a != null && (a.id == p.ownerId || a.role == "admin")

    fun stats(admin: Boolean = false): JSONObject {
        val pub = published()
        val o = obj("members" to users.size, "projects" to pub.size, "ebooks" to pub.count { it.t["category"] == "ebook" },
            "templates" to pub.count { "is_template" in it.flags }, "pageviews" to pageviews.size,
            "downloads" to projects.values.sumOf { it.downloads }, "project_views" to projects.values.sumOf { it.views },
            "likes" to likes.size, "shares" to shares.size)
        if (admin) {
            val d = today()
            o.put("today_pageviews", pageviews.count { it.day == d })
            o.put("today_visitors", pageviews.filter { it.day == d }.map { it.visitor }.toSet().size)
            o.put("visits", JSONArray((29 downTo 0).map { back -> d.minusDays(back.toLong()) }
                .map { day -> obj("day" to day.toString(), "pv" to pageviews.count { it.day == day }) }))
        }
        return o
    }

    fun pageView(page: String) { pageviews += PageView(today(), page, r.token?.let { tokens[it] }?.let { "u$it" } ?: r.visitor) }

    // ---------- JSON shapes (as the app's from() functions read them) ----------
    fun userJson(a: Account, full: Boolean): JSONObject {
        val o = obj("id" to a.id, "name" to a.name, "avatar_url" to uploadUrl(a.avatar), "points" to a.points, "created_at" to a.createdAt,
            "projects_count" to projects.values.count { it.ownerId == a.id && (full || it.status == "published") }, "invited" to invited(a).size)
        if (full) {
            o.put("email", a.email); o.put("role", a.role); o.put("status", a.status); o.put("bio", a.bio); o.put("website", a.website)
            o.put("school", a.school); o.put("newsletter", a.newsletter); o.put("referral_code", a.referralCode)
            o.put("share_link", base() + "/?ref=" + a.referralCode); o.put("qr_link", base() + "/register?ref=" + a.referralCode)
            o.put("quota_bytes", a.quotaBytes); o.put("used_bytes", usedBytes(a))
        }
        return o
    }

    fun txJson(t: Tx) = obj("id" to t.id, "delta" to t.delta, "label" to txLabel(t), "created_at" to t.at)
    fun history(a: Account) = txs.filter { it.userId == a.id }.reversed().map(::txJson)

    /** [full]: the owner's or an admin's view, with the raw form values and the admin note. */
    fun projJson(p: Proj, full: Boolean): JSONObject {
        val t = p.t
        val tags = t["tags"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val gh = t["github_url"].orEmpty()
        val repo = Regex("^(https?://github\\.com/[^/\\s]+/[^/\\s]+?)(\\.git)?(/.*)?$").find(gh)?.groupValues?.get(1)
        val o = obj("id" to p.id, "slug" to p.slug, "title" to t["title"], "category" to t["category"], "category_label" to label(categories, t["category"].orEmpty()),
            "origin" to t["origin"], "origin_label" to label(origins, t["origin"].orEmpty()), "short_desc" to t["short_desc"], "cover_url" to uploadUrl(p.cover),
            "is_template" to ("is_template" in p.flags), "is_open_source" to ("is_open_source" in p.flags), "is_ai" to ("is_ai" in p.flags),
            "is_new" to p.isNew, "featured" to p.featured, "status" to p.status, "status_label" to label(projectStatuses, p.status),
            "views" to p.views, "downloads" to p.downloads, "likes" to likes.count { it.projectId == p.id }, "shares" to p.shares,
            "author_name" to t["author_name"].orEmpty().ifBlank { users[p.ownerId]?.name.orEmpty() }, "created_at" to p.createdAt, "updated_at" to p.updatedAt,
            "web_url" to base() + "/project/" + p.slug, "description" to t["description"], "tech_stack" to t["tech_stack"], "platform" to t["platform"],
            "tags" to tags, "github_url" to gh.ifBlank { null }, "demo_url" to t["demo_url"]?.ifBlank { null }, "amazon_url" to t["amazon_url"]?.ifBlank { null },
            "clone_cmd" to repo?.let { "git clone $it.git" }, "show_email" to ("show_email" in p.flags),
            "author_email" to t["author_email"]?.takeIf { "show_email" in p.flags && it.isNotBlank() })
        if (full) {
            o.put("admin_note", p.adminNote); o.put("raw_author_email", t["author_email"].orEmpty()); o.put("raw_demo_url", t["demo_url"].orEmpty())
            o.put("raw_tags", t["tags"].orEmpty()); o.put("owner", users[p.ownerId]?.name ?: JSONObject.NULL)
        }
        return o
    }
    fun imagesJson(p: Proj) = images.values.filter { it.projectId == p.id }.map { obj("id" to it.id, "url" to uploadUrl(it.upload)) }

    fun ticketJson(t: Ticket): JSONObject {
        val u = users[t.userId]
        return obj("id" to t.id, "subject" to t.subject, "category" to t.category, "priority" to t.priority, "device" to t.device,
            "status" to t.status, "status_label" to label(ticketStatuses, t.status), "messages_count" to tmsgs.count { it.ticketId == t.id },
            "updated_at" to t.updatedAt, "created_at" to t.createdAt, "user_name" to u?.name, "user_email" to u?.email)
    }
    fun tmsgJson(m: TMsg) = obj("id" to m.id, "is_staff" to m.staff, "author" to users[m.authorId]?.name.orEmpty(),
        "body" to m.body, "attachment_url" to uploadUrl(m.attachment), "created_at" to m.createdAt)

    fun rewardJson(q: Reward): JSONObject {
        val u = users[q.userId]
        return obj("id" to q.id, "software_type" to q.type, "type_label" to label(rewardTypes, q.type), "title" to q.title, "description" to q.description,
            "points_cost" to q.cost, "status" to q.status, "status_label" to label(rewardStatuses, q.status), "admin_note" to q.adminNote,
            "delivery_url" to q.deliveryUrl, "created_at" to q.createdAt, "user_id" to q.userId, "user_name" to u?.name, "user_email" to u?.email,
            "user_points" to u?.points)
    }

    fun sponsorJson(s: SponsorRec) = obj("id" to s.id, "name" to s.name, "sponsor_type" to s.sponsorType, "type_label" to label(sponsorTypes, s.sponsorType),
        "tier" to s.tier, "tier_label" to label(tiers, s.tier), "tagline" to s.tagline, "logo_url" to uploadUrl(s.logo), "banner_url" to uploadUrl(s.banner),
        "url" to s.url, "click_url" to base() + "/api/sponsors/${s.id}/click", "placement" to s.placement, "active" to s.active,
        "starts_on" to s.startsOn, "ends_on" to s.endsOn, "impressions" to s.impressions, "clicks" to s.clicks, "sort" to s.sort)
    /** Active sponsors for a public place ([placement] home or sidebar; "both" fits either); each one shown counts an impression. */
    fun publicSponsors(placement: String?): List<JSONObject> = sponsors.values
        .filter { liveSponsor(it) && (placement == null || it.placement == placement || it.placement == "both") }
        .sortedWith(compareBy({ it.sort }, { it.id })).onEach { it.impressions++ }.map(::sponsorJson)

    fun contactJson(c: Contact) = obj("id" to c.id, "kind" to c.kind,
        "type_label" to if (c.kind == "sponsor") label(sponsorTypes, c.sponsorType) else "", "name" to c.name, "email" to c.email,
        "company" to c.company, "phone" to c.phone, "package" to c.pkg, "message" to c.message, "is_read" to c.isRead, "created_at" to c.createdAt)
}

internal fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> put(k, wrap(v)) } }
internal fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is List<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
    else -> v
}
