// Stand-in for the BrileZo site's JSON API, used by the tests and the start command; the real server can't be had here.
// This file: every path the app calls (under /api), worked out on the state in Store.kt, plus the site's link pages.
package com.brilezo.stub

import org.json.JSONObject
import java.time.LocalDate

internal class Site(settings: StandInSettings, base: () -> String) : Store(settings, base) {
    private class Route(val method: String, pattern: String, val h: (List<String>) -> Any) {
        val rx = Regex("^" + pattern.replace("{}", "([^/]+)") + "$")
    }
    private val routes = mutableListOf<Route>()
    private fun get(p: String, h: (List<String>) -> Any) { routes += Route("GET", p, h) }
    private fun post(p: String, h: (List<String>) -> Any) { routes += Route("POST", p, h) }
    private val s = settings
    private fun msg(en: String, it: String) = obj("message" to tr(en, it))
    private fun id(v: String) = v.toIntOrNull() ?: -1
    private fun notFound(en: String, it: String): Nothing = fail(404, en, it)

    /** Answers one API call: a JSONObject, or a [Redirect]; failures throw [Fail]. */
    fun dispatch(req: Req): Any {
        r = req
        for (rt in routes) if (rt.method == req.method) rt.rx.matchEntire(req.path)?.let { return rt.h(it.groupValues.drop(1)) }
        if (routes.any { it.rx.matches(req.path) }) fail(405, "Method not allowed.", "Metodo non consentito.")
        notFound("Unknown API path: ${req.path}", "Percorso API sconosciuto: ${req.path}")
    }

    init {
        get("/config") { config() }
        get("/me") { meData() }
        post("/me") { saveProfile() }
        post("/me/password") { changePassword() }
        post("/auth/login") { login() }
        post("/auth/register") { register() }
        post("/auth/forgot") { forgot() }
        post("/auth/logout") { r.token?.let { tokens.remove(it) }; msg("You are logged out.", "Sei uscito dal tuo account.") }
        post("/share") { share() }
        get("/home") { home() }
        get("/projects") { projectList() }
        get("/projects/{}") { (key) -> detail(key) }
        post("/projects/{}/like") { (pid) -> like(id(pid)) }
        get("/projects/{}/download") { (pid) -> download(id(pid)) }
        get("/community") { community() }
        get("/sponsors") { pageView("/sponsors"); obj("sponsors" to publicSponsors(null), "packages" to packages()) }
        get("/sponsors/{}/click") { (sid) -> sponsorClick(id(sid)) }
        post("/sponsor-request") { sponsorRequest() }
        post("/contact") { contact() }
        get("/my/projects/{}") { (pid) -> projectForm(id(pid), false) }
        post("/my/projects") { saveProject(false) }
        post("/my/projects/{}/delete") { (pid) -> deleteProject(id(pid), false) }
        post("/my/images/{}/delete") { (iid) -> deleteImage(id(iid)) }
        post("/rewards") { requestReward() }
        get("/tickets") { val a = me(); obj("tickets" to sortedTickets(tickets.values.filter { it.userId == a.id }).map(::ticketJson)) }
        post("/tickets") { newTicket() }
        get("/tickets/{}") { (tid) -> ticketDetail(ownTicket(id(tid))) }
        post("/tickets/{}/reply") { (tid) -> reply(ownTicket(id(tid)), false) }
        post("/tickets/{}/close") { (tid) -> closeTicket(ownTicket(id(tid))) }
        // admin
        get("/admin/dashboard") { dashboard() }
        get("/admin/projects") { adminProjects() }
        post("/admin/projects") { saveProject(true) }
        get("/admin/projects/{}") { (pid) -> projectForm(id(pid), true) }
        post("/admin/projects/{}/delete") { (pid) -> deleteProject(id(pid), true) }
        post("/admin/projects/{}/moderate") { (pid) -> moderate(id(pid)) }
        get("/admin/users") { adminUsers() }
        get("/admin/users/{}") { (uid) -> adminUser(id(uid)) }
        post("/admin/users/{}") { (uid) -> updateUser(id(uid)) }
        post("/admin/users/{}/points") { (uid) -> adjustPoints(id(uid)) }
        get("/admin/rewards") { admin(); val st = r.q("status"); obj("requests" to rewards.values.filter { st.isEmpty() || it.status == st }.reversed().map(::rewardJson)) }
        get("/admin/rewards/{}") { (qid) -> admin(); obj("request" to rewardJson(rewards[id(qid)] ?: notFound("Request not found.", "Richiesta non trovata."))) }
        post("/admin/rewards/{}") { (qid) -> updateReward(id(qid)) }
        get("/admin/tickets") { adminTickets() }
        get("/admin/tickets/{}") { (tid) -> admin(); ticketDetail(anyTicket(id(tid))) }
        post("/admin/tickets/{}/reply") { (tid) -> admin(); reply(anyTicket(id(tid)), true) }
        get("/admin/messages") { adminMessages() }
        post("/admin/messages/{}/delete") { (cid) ->
            admin(); contacts.remove(id(cid)) ?: notFound("Message not found.", "Messaggio non trovato.")
            msg("Message deleted.", "Messaggio eliminato.")
        }
        get("/admin/sponsors") { admin(); obj("sponsors" to sponsors.values.sortedWith(compareBy({ it.sort }, { it.id })).map(::sponsorJson)) }
        post("/admin/sponsors") { saveSponsor() }
        post("/admin/sponsors/{}/delete") { (sid) -> deleteSponsor(id(sid)) }
    }

    // ---------- config, profile, auth ----------
    private fun config() = obj(
        "points" to obj("visit" to s.visitPoints, "visit_daily_cap" to s.visitDailyCap, "share" to s.sharePoints, "referral" to s.referralPoints,
            "reward_threshold" to s.rewardThreshold),
        "uploads" to obj("max_image_mb" to s.maxImageMb, "max_screens" to s.maxScreens, "moderated" to s.moderated, "quota_mb" to s.quotaMb),
        "categories" to keyed(categories), "origins" to keyed(origins), "software_types" to keyed(rewardTypes),
        "creator" to JSONObject(s.creator), "app" to JSONObject(s.app), "donate" to JSONObject(s.donate), "social" to JSONObject(s.social),
        "sponsor_packages" to packages(), "links" to obj("web" to base(), "privacy" to base() + "/privacy", "terms" to base() + "/terms"))

    private fun meData(): JSONObject {
        val a = me(); val d = today()
        return obj("user" to userJson(a, true), "threshold" to s.rewardThreshold, "invited" to invited(a).size,
            "link_visits" to visits.count { it.referrerId == a.id },
            "visits_today" to visits.count { it.referrerId == a.id && it.day == d && it.credited }, "visit_daily_cap" to s.visitDailyCap,
            "open_tickets" to tickets.values.count { it.userId == a.id && it.status != "closed" }, "history" to history(a),
            "projects" to projects.values.filter { it.ownerId == a.id }.reversed().map { projJson(it, true) },
            "requests" to rewards.values.filter { it.userId == a.id }.reversed().map(::rewardJson),
            "manual_unlock" to obj("liked" to manualLiked(a), "shared" to manualShared(a)))
    }

    private fun saveProfile(): JSONObject {
        val a = me()
        val name = if (r.has("name")) r.f("name") else a.name
        if (name.length < 2) fail(422, "The name must have at least 2 characters.", "Il nome deve avere almeno 2 caratteri.")
        val website = if (r.has("website")) link(r.f("website"), "Website", "Sito web") else a.website
        val avatar = r.files["avatar"]?.firstOrNull()
        if (avatar != null) checkFiles(a, listOf(avatar), a.avatar?.let { uploads[it]?.bytes?.size?.toLong() } ?: 0)
        a.name = name; a.website = website
        if (r.has("school")) a.school = r.f("school")
        if (r.has("bio")) a.bio = r.f("bio")
        if (r.has("newsletter")) a.newsletter = r.flag("newsletter")
        if (avatar != null) { dropUpload(a.avatar); a.avatar = store(a, avatar) }
        return obj("user" to userJson(a, true), "message" to tr("Profile saved.", "Profilo salvato."))
    }

    private fun checkNewPassword(pw: String, confirm: String?) {
        if (pw.length < 8) fail(422, "The password must have at least 8 characters.", "La password deve avere almeno 8 caratteri.")
        if (confirm != null && confirm != pw) fail(422, "The passwords do not match.", "Le password non coincidono.")
    }

    private fun changePassword(): JSONObject {
        val a = me()
        if (!checkPassword(a, r.fields["current"].orEmpty())) fail(422, "The current password is wrong.", "La password attuale non è corretta.")
        val pw = r.fields["password"].orEmpty()
        checkNewPassword(pw, r.fields["password_confirm"])
        setPassword(a, pw)
        tokens.entries.removeIf { it.value == a.id && it.key != r.token }   // other devices must log in again
        return msg("Password changed.", "Password modificata.")
    }

    private fun login(): JSONObject {
        val email = r.f("email"); val pw = r.fields["password"].orEmpty()
        if (email.isEmpty() || pw.isEmpty()) fail(422, "Enter email and password.", "Inserisci email e password.")
        val a = userByEmail(email)?.takeIf { checkPassword(it, pw) } ?: fail(422, "Wrong email or password.", "Email o password errati.")
        if (a.status == "banned") fail(403, "Your account is suspended.", "Il tuo account è sospeso.")
        return obj("token" to issueToken(a), "user" to userJson(a, true), "message" to tr("Welcome back, ${a.name}!", "Bentornato, ${a.name}!"))
    }

    private fun register(): JSONObject {
        val name = r.f("name"); val email = r.f("email"); val pw = r.fields["password"].orEmpty()
        if (name.length < 2) fail(422, "The name must have at least 2 characters.", "Il nome deve avere almeno 2 caratteri.")
        if (!isEmail(email)) fail(422, "Enter a valid email address.", "Inserisci un indirizzo email valido.")
        checkNewPassword(pw, r.fields["password_confirm"])
        if (!r.flag("terms")) fail(422, "You must accept the terms of use.", "Devi accettare i termini d'uso.")
        if (userByEmail(email) != null) fail(409, "This email is already registered: log in instead.", "Questa email è già registrata: accedi.")
        val code = r.f("ref").uppercase()
        val inviter = if (code.isEmpty()) null else users.values.firstOrNull { it.referralCode == code }
            ?: fail(422, "Invite code not found: check it or leave it empty.", "Codice invito non trovato: controllalo o lascialo vuoto.")
        val a = newAccount(name, email, pw, inviter?.id)
        a.newsletter = r.flag("newsletter")
        if (inviter != null && inviter.status == "active" && s.referralPoints != 0) credit(inviter, s.referralPoints, "referral", a.name)
        val joined = inviter?.let { tr(" You joined with ${it.name}'s invite.", " Ti sei iscritto con l'invito di ${it.name}.") }.orEmpty()
        return obj("token" to issueToken(a), "user" to userJson(a, true),
            "message" to tr("Welcome to BrileZo, $name!", "Benvenuto su BrileZo, $name!") + joined)
    }

    private fun forgot(): JSONObject {
        val email = r.f("email")
        if (!isEmail(email)) fail(422, "Enter a valid email address.", "Inserisci un indirizzo email valido.")
        userByEmail(email)?.let { it.resetToken = randomHex(16) }   // the mail itself can't be sent from here
        return msg("If $email is registered, you will receive an email with a link to reset the password.",
            "Se $email è registrata, riceverai un'email con il link per reimpostare la password.")
    }

    // ---------- sharing, link visits, public pages ----------
    private fun share(): JSONObject {
        val platform = r.f("platform")
        if (platform !in platforms) fail(422, "Unknown platform.", "Piattaforma sconosciuta.")
        val a = meOrNull()
        val p = r.f("project_id").takeIf { it.isNotEmpty() }?.let { v ->
            projects[id(v)]?.takeIf { canSee(it, a) } ?: notFound("Project not found.", "Progetto non trovato.")
        }
        val d = today()
        val first = a != null && shares.none { it.userId == a.id && it.platform == platform && it.day == d }
        shares += ShareEv(a?.id, platform, d, p?.id, nextSeq())
        if (p != null) p.shares++
        if (a == null) return msg("Thanks for sharing! Log in to earn points.", "Grazie per la condivisione! Accedi per guadagnare punti.")
        val where = label(platforms, platform)
        if (first && s.sharePoints != 0) credit(a, s.sharePoints, "share", platform)
        return obj("points" to a.points, "message" to
            if (first) tr("Thanks for sharing! +", "Grazie per la condivisione! +") + pts(s.sharePoints) + " ($where)."
            else tr("Thanks for sharing! Today's points for $where are already yours.", "Grazie per la condivisione! I punti di oggi per $where li hai già."))
    }

    /** A page of the site itself (link targets: `/?ref=`, `/register?ref=`, `/project/<slug>`): counts the view and the referral visit. */
    fun sitePage(req: Req): Pair<Int, String> {
        r = req
        val title = when {
            req.path == "/" -> "BrileZo"
            req.path == "/register" -> tr("Sign up", "Iscriviti")
            req.path == "/privacy" -> "Privacy"
            req.path == "/terms" -> tr("Terms of use", "Termini d'uso")
            req.path.startsWith("/project/") -> projects.values.firstOrNull { it.slug == req.path.removePrefix("/project/") && it.status == "published" }?.t?.get("title")
            else -> null
        } ?: return 404 to html(tr("Page not found", "Pagina non trovata"))
        pageView(req.path)
        users.values.firstOrNull { it.referralCode == req.q("ref").uppercase() }?.let(::linkVisit)
        return 200 to html(title)
    }
    private fun html(title: String) = "<!doctype html><html lang=\"${r.lang}\"><head><meta charset=\"utf-8\"><title>${title.replace("<", "&lt;")}</title></head>" +
        "<body><h1>${title.replace("<", "&lt;")}</h1><p>BrileZo</p></body></html>"

    /** Each new person who opens a user's link earns the visit points, up to the daily cap. */
    private fun linkVisit(ref: Account) {
        if (ref.status != "active" || visits.any { it.referrerId == ref.id && it.visitor == r.visitor }) return
        val d = today()
        val credited = visits.count { it.referrerId == ref.id && it.day == d && it.credited } < s.visitDailyCap
        visits += Visit(ref.id, r.visitor, d, credited)
        if (credited && s.visitPoints != 0) credit(ref, s.visitPoints, "visit", "")
    }

    private fun home(): JSONObject {
        pageView("/")
        val pub = published()
        fun js(l: List<Proj>, n: Int) = l.take(n).map { projJson(it, false) }
        return obj("stats" to stats(), "featured" to js(pub.filter { it.featured }, 10),
            "ebooks" to js(pub.filter { it.t["category"] == "ebook" }, 8), "templates" to js(pub.filter { "is_template" in it.flags }, 8),
            "community" to js(pub.filter { it.t["origin"] != "official" }, 8), "sponsors" to publicSponsors("home"))
    }

    private fun projectList(): JSONObject {
        pageView("/projects")
        val cat = r.q("cat"); val tpl = r.q("template") == "1"; val q = r.q("q").lowercase()
        val keys = listOf("title", "short_desc", "description", "tags", "tech_stack", "platform", "author_name")
        return obj("projects" to published().filter { p ->
            (cat.isEmpty() || p.t["category"] == cat) && (!tpl || "is_template" in p.flags) &&
                (q.isEmpty() || keys.any { p.t[it].orEmpty().lowercase().contains(q) })
        }.map { projJson(it, false) })
    }

    private fun detail(key: String): JSONObject {
        val a = meOrNull()
        val p = (key.toIntOrNull()?.let { projects[it] } ?: projects.values.firstOrNull { it.slug == key })?.takeIf { canSee(it, a) }
            ?: notFound("Project not found.", "Progetto non trovato.")
        p.views++
        pageView("/project/" + p.slug)
        val owner = a?.id == p.ownerId
        return obj("project" to projJson(p, owner || a?.role == "admin"), "images" to imagesJson(p),
            "liked" to (a != null && likes.any { it.userId == a.id && it.projectId == p.id }), "is_owner" to owner,
            "share_url" to base() + "/project/" + p.slug + (a?.let { "?ref=" + it.referralCode } ?: ""),
            "related" to published().filter { it.id != p.id && it.t["category"] == p.t["category"] }.take(4).map { projJson(it, false) },
            "sponsors" to publicSponsors("sidebar"))
    }

    private fun like(pid: Int): JSONObject {
        val a = me()
        val p = projects[pid]?.takeIf { canSee(it, a) } ?: notFound("Project not found.", "Progetto non trovato.")
        val old = likes.firstOrNull { it.userId == a.id && it.projectId == p.id }
        if (old != null) likes.remove(old) else likes += Like(a.id, p.id, nextSeq())
        return obj("liked" to (old == null), "likes" to likes.count { it.projectId == p.id }, "points" to a.points,
            "message" to if (old == null) tr("Thanks for your like!", "Grazie per il tuo mi piace!") else tr("Like removed.", "Mi piace rimosso."))
    }

    private fun download(pid: Int): Redirect {
        val p = projects[pid]?.takeIf { canSee(it, meOrNull()) && it.t["github_url"].orEmpty().isNotBlank() }
            ?: notFound("Project not found.", "Progetto non trovato.")
        p.downloads++
        return Redirect(p.t["github_url"]!!)
    }

    private fun community(): JSONObject {
        pageView("/community")
        val leaders = users.values.filter { it.role != "admin" && it.status == "active" }
            .sortedWith(compareByDescending<Account> { it.points }.thenByDescending { invited(it).size }.thenBy { it.id })
        return obj("stats" to stats(), "leaders" to leaders.take(20).map { userJson(it, false) },
            "projects" to published().filter { it.t["origin"] != "official" }.take(24).map { projJson(it, false) })
    }

    private fun sponsorClick(sid: Int): Redirect {
        val sp = sponsors[sid]?.takeIf { liveSponsor(it) } ?: notFound("Sponsor not found.", "Sponsor non trovato.")
        sp.clicks++
        return Redirect(sp.url.ifBlank { base() + "/" })
    }

    private fun requireContact(name: String, email: String) {
        if (name.length < 2) fail(422, "Enter your name.", "Inserisci il tuo nome.")
        if (!isEmail(email)) fail(422, "Enter a valid email address.", "Inserisci un indirizzo email valido.")
        if (!r.flag("privacy")) fail(422, "You must accept the privacy policy.", "Devi accettare l'informativa sulla privacy.")
    }

    private fun sponsorRequest(): JSONObject {
        val name = r.f("name"); val email = r.f("email")
        requireContact(name, email)
        val type = r.f("sponsor_type").ifBlank { "company" }
        if (type !in sponsorTypes) fail(422, "Choose a valid sponsor type.", "Scegli un tipo di sponsor valido.")
        val pkg = r.f("package").ifBlank { "custom" }
        if (pkg != "custom" && packages().none { it.getString("key") == pkg }) fail(422, "Choose a valid package.", "Scegli un pacchetto valido.")
        val c = Contact(newId(), "sponsor", name, email, r.f("company"), r.f("phone"), pkg, type, r.f("message"), now())
        contacts[c.id] = c
        return msg("Thank you! We have received your request and will contact you soon.", "Grazie! Abbiamo ricevuto la tua richiesta e ti contatteremo presto.")
    }

    private fun contact(): JSONObject {
        val name = r.f("name"); val email = r.f("email"); val text = r.f("message")
        requireContact(name, email)
        if (text.isBlank()) fail(422, "Write your message.", "Scrivi il tuo messaggio.")
        val c = Contact(newId(), "contact", name, email, r.f("company"), r.f("phone"), "", "", text, now())
        contacts[c.id] = c
        return msg("Message sent: we will answer you by email.", "Messaggio inviato: ti risponderemo via email.")
    }

    // ---------- projects of a user (and of the admin) ----------
    private val textKeys = listOf("title", "category", "origin", "short_desc", "description", "tech_stack", "platform", "tags",
        "github_url", "demo_url", "amazon_url", "author_name", "author_email")
    private val flagKeys = listOf("is_template", "is_open_source", "is_ai", "show_email")

    private fun editable(pid: Int, admin: Boolean): Proj {
        val a = if (admin) admin() else me()
        return projects[pid]?.takeIf { admin || it.ownerId == a.id } ?: notFound("Project not found.", "Progetto non trovato.")
    }
    private fun projectForm(pid: Int, admin: Boolean) = editable(pid, admin).let { obj("project" to projJson(it, true), "images" to imagesJson(it)) }

    private fun saveProject(admin: Boolean): JSONObject {
        val a = if (admin) admin() else me()
        val old = r.f("id").toIntOrNull()?.takeIf { it != 0 }?.let { editable(it, admin) }
        val v = textKeys.associateWith { k -> if (r.has(k)) r.f(k) else old?.t?.get(k).orEmpty() }.toMutableMap()
        val title = v["title"]!!
        if (title.isBlank()) fail(422, "Enter the title.", "Inserisci il titolo.")
        if (title.length > 120) fail(422, "The title is too long (max 120 characters).", "Il titolo è troppo lungo (max 120 caratteri).")
        if (v["short_desc"]!!.isBlank()) fail(422, "Enter the short description.", "Inserisci la descrizione breve.")
        if (v["short_desc"]!!.length > 255) fail(422, "The short description is too long (max 255 characters).", "La descrizione breve è troppo lunga (max 255 caratteri).")
        if (v["category"]!!.isBlank()) v["category"] = "software"
        if (v["category"] !in categories) fail(422, "Choose a valid category.", "Scegli una categoria valida.")
        if (v["origin"]!!.isBlank()) v["origin"] = if (admin) "official" else "personal"
        if (v["origin"] !in origins || v["origin"] == "official" && !admin && old?.t?.get("origin") != "official")
            fail(422, "Choose a valid project type.", "Scegli un tipo di progetto valido.")
        v["github_url"] = link(v["github_url"]!!, "GitHub", "GitHub")
        if (v["github_url"]!!.isBlank()) fail(422, "Enter the GitHub link.", "Inserisci il link GitHub.")
        v["demo_url"] = link(v["demo_url"]!!, "Demo", "Demo")
        v["amazon_url"] = link(v["amazon_url"]!!, "Amazon", "Amazon")
        if (v["author_email"]!!.isNotBlank() && !isEmail(v["author_email"]!!)) fail(422, "The author's email is not valid.", "L'email dell'autore non è valida.")
        val status = r.f("status")
        if (admin && status.isNotEmpty() && status !in projectStatuses) fail(422, "Choose a valid status.", "Scegli uno stato valido.")
        val cover = r.files["cover"]?.firstOrNull(); val screens = r.files["screens[]"].orEmpty()
        val kept = old?.let { o -> images.values.count { it.projectId == o.id } } ?: 0
        if (kept + screens.size > s.maxScreens) fail(422, "Up to ${s.maxScreens} screenshots per project.", "Al massimo ${s.maxScreens} screenshot per progetto.")
        val owner = old?.let { users[it.ownerId] } ?: a
        checkFiles(owner, listOfNotNull(cover) + screens, if (cover != null) old?.cover?.let { uploads[it]?.bytes?.size?.toLong() } ?: 0 else 0)

        val p = old ?: Proj(newId(), slugFor(title), a.id, now()).also { projects[it.id] = it }
        p.t.putAll(v)
        for (k in flagKeys) if (r.has(k)) { if (r.flag(k)) p.flags += k else p.flags -= k }
        if (admin) {
            if (r.has("featured")) p.featured = r.flag("featured")
            if (r.has("is_new")) p.isNew = r.flag("is_new")
            if (status.isNotEmpty()) p.status = status else if (old == null) p.status = "published"
            if (r.has("admin_note")) p.adminNote = r.f("admin_note")
        } else p.status = if (s.moderated) "pending" else "published"   // every change of a user is checked again
        if (cover != null) { dropUpload(p.cover); p.cover = store(owner, cover) }
        screens.forEach { val iid = newId(); images[iid] = Img(iid, p.id, store(owner, it)) }
        p.updatedAt = now()
        return obj("id" to p.id, "project" to projJson(p, true), "message" to
            if (!admin && p.status == "pending") tr("Project saved: it will appear in the showcase once an admin approves it.",
                "Progetto salvato: apparirà in vetrina dopo l'approvazione dell'amministratore.")
            else tr("Project saved.", "Progetto salvato."))
    }

    private fun deleteProject(pid: Int, admin: Boolean): JSONObject {
        val p = editable(pid, admin)
        images.values.filter { it.projectId == p.id }.forEach { dropUpload(it.upload) }
        images.values.removeIf { it.projectId == p.id }
        dropUpload(p.cover); likes.removeIf { it.projectId == p.id }; projects.remove(p.id)
        return msg("Project deleted.", "Progetto eliminato.")
    }

    private fun deleteImage(iid: Int): JSONObject {
        val a = me()
        val img = images[iid]?.takeIf { projects[it.projectId]?.ownerId == a.id || a.role == "admin" } ?: notFound("Image not found.", "Immagine non trovata.")
        images.remove(iid); dropUpload(img.upload)
        projects[img.projectId]?.updatedAt = now()
        return msg("Image deleted.", "Immagine eliminata.")
    }

    // ---------- rewards ----------
    private fun requestReward(): JSONObject {
        val a = me()
        val type = r.f("software_type"); val title = r.f("title"); val desc = r.f("description")
        if (type !in rewardTypes) fail(422, "Choose what you want to receive.", "Scegli cosa vuoi ricevere.")
        if (title.length < 3) fail(422, "Enter a title (at least 3 characters).", "Inserisci un titolo (almeno 3 caratteri).")
        if (desc.isBlank()) fail(422, "Describe what you need.", "Descrivi cosa ti serve.")
        val cost = if (type == "manual") {
            if (!manualLiked(a) || !manualShared(a)) fail(422, "To request a manual, first leave 1 like on a project and make 1 share.",
                "Per richiedere un manuale lascia prima 1 mi piace a un progetto e fai 1 condivisione.")
            a.manualSeq = nextSeq(); 0
        } else {
            if (a.points < s.rewardThreshold) fail(422, "You need ${s.rewardThreshold} points to request a software: you have ${a.points}.",
                "Servono ${s.rewardThreshold} punti per richiedere un software: ne hai ${a.points}.")
            s.rewardThreshold
        }
        val q = Reward(newId(), a.id, type, title, desc, cost, now())
        rewards[q.id] = q
        if (cost > 0) credit(a, -cost, "reward", title)
        return obj("points" to a.points, "request" to rewardJson(q),
            "message" to tr("Request sent! You will find its progress here.", "Richiesta inviata! Qui trovi il suo stato di avanzamento."))
    }

    private fun updateReward(qid: Int): JSONObject {
        admin()
        val q = rewards[qid] ?: notFound("Request not found.", "Richiesta non trovata.")
        val u = users[q.userId]!!
        val st = r.f("status").ifBlank { q.status }
        if (st !in rewardStatuses) fail(422, "Choose a valid status.", "Scegli uno stato valido.")
        val delivery = if (r.has("delivery_url")) link(r.f("delivery_url"), "Delivery link", "Link di consegna") else q.deliveryUrl
        var extra = ""
        if (q.cost > 0 && st == "rejected" && q.status != "rejected") {
            credit(u, q.cost, "refund", q.title)
            extra = " " + pts(q.cost) + tr(" refunded.", if (q.cost == 1) " rimborsato." else " rimborsati.")
        } else if (q.cost > 0 && q.status == "rejected" && st != "rejected") {
            if (u.points < q.cost) fail(422, "The user no longer has the ${q.cost} points this request costs.",
                "L'utente non ha più i ${q.cost} punti che costa questa richiesta.")
            credit(u, -q.cost, "reward", q.title)
        }
        q.status = st; q.deliveryUrl = delivery
        if (r.has("admin_note")) q.adminNote = r.f("admin_note")
        if (r.flag("notify")) extra += tr(" ${u.name} has been notified.", " ${u.name} è stato avvisato.")
        return obj("request" to rewardJson(q), "message" to tr("Request updated.", "Richiesta aggiornata.") + extra)
    }

    // ---------- tickets ----------
    private fun sortedTickets(l: Collection<Ticket>) = l.sortedWith(compareByDescending<Ticket> { it.updatedAt }.thenByDescending { it.id })
    private fun ownTicket(tid: Int): Ticket { val a = me(); return tickets[tid]?.takeIf { it.userId == a.id } ?: notFound("Ticket not found.", "Ticket non trovato.") }
    private fun anyTicket(tid: Int) = tickets[tid] ?: notFound("Ticket not found.", "Ticket non trovato.")
    private fun ticketDetail(t: Ticket) = obj("ticket" to ticketJson(t), "messages" to tmsgs.filter { it.ticketId == t.id }.map(::tmsgJson))

    private fun newTicket(): JSONObject {
        val a = me()
        val subject = r.f("subject"); val body = r.f("body")
        val cat = r.f("category").ifBlank { "other" }; val pri = r.f("priority").ifBlank { "normal" }
        if (subject.length < 3) fail(422, "Enter the subject (at least 3 characters).", "Inserisci l'oggetto (almeno 3 caratteri).")
        if (body.isBlank()) fail(422, "Describe the problem.", "Descrivi il problema.")
        if (cat !in ticketCategories) fail(422, "Choose a valid category.", "Scegli una categoria valida.")
        if (pri !in priorities) fail(422, "Choose a valid priority.", "Scegli una priorità valida.")
        val att = r.files["attachment"]?.firstOrNull()
        if (att != null) checkFiles(a, listOf(att))
        val t = Ticket(newId(), a.id, subject, cat, pri, r.f("device"), now())
        tickets[t.id] = t
        tmsgs += TMsg(newId(), t.id, false, a.id, body, att?.let { store(a, it) }, t.createdAt)
        return obj("id" to t.id, "ticket" to ticketJson(t),
            "message" to tr("Ticket #${t.id} opened: we will answer you here.", "Ticket #${t.id} aperto: ti risponderemo qui."))
    }

    private fun reply(t: Ticket, staff: Boolean): JSONObject {
        val a = me()
        val body = r.f("body"); val att = r.files["attachment"]?.firstOrNull()
        val st = if (staff) r.f("status").ifBlank { "answered" } else "open"
        if (body.isBlank()) fail(422, "Write your reply.", "Scrivi la tua risposta.")
        if (st !in ticketStatuses) fail(422, "Choose a valid status.", "Scegli uno stato valido.")
        if (att != null) checkFiles(a, listOf(att))
        tmsgs += TMsg(newId(), t.id, staff, a.id, body, att?.let { store(a, it) }, now())
        t.status = st; t.updatedAt = now()
        return obj("ticket" to ticketJson(t), "message" to
            if (staff) tr("Reply sent; the ticket is now: ", "Risposta inviata; ora il ticket è: ") + label(ticketStatuses, st)
            else tr("Reply sent.", "Risposta inviata."))
    }

    private fun closeTicket(t: Ticket): JSONObject {
        t.status = "closed"; t.updatedAt = now()
        return obj("ticket" to ticketJson(t), "message" to tr("Ticket #${t.id} closed.", "Ticket #${t.id} chiuso."))
    }

    private fun adminTickets(): JSONObject {
        admin()
        val st = r.q("status").ifBlank { "active" }
        return obj("tickets" to sortedTickets(tickets.values.filter {
            when (st) { "all" -> true; "active" -> it.status != "closed"; else -> it.status == st }
        }).map(::ticketJson))
    }

    // ---------- admin ----------
    private fun dashboard(): JSONObject {
        admin()
        val pending = projects.values.filter { it.status == "pending" }
        val st = stats(true)
        return obj("stats" to st, "visits" to st.getJSONArray("visits"),
            "badges" to obj("projects" to pending.size, "rewards" to rewards.values.count { it.status == "pending" },
                "tickets" to tickets.values.count { it.status == "open" }, "messages" to contacts.values.count { !it.isRead }),
            "top_pages" to pageviews.groupingBy { it.page }.eachCount().entries.sortedByDescending { it.value }.take(10)
                .map { obj("page" to it.key, "views" to it.value) },
            "pending_projects" to pending.map { projJson(it, true) },
            "totalUsers" to users.size, "totalApps" to projects.size, "totalVerifications" to pending.size,
            "totalPoints" to users.values.sumOf { it.points })
    }

    private fun adminProjects(): JSONObject {
        admin()
        val st = r.q("status"); val q = r.q("q").lowercase()
        return obj("projects" to projects.values.reversed().filter { p ->
            (st.isEmpty() || p.status == st) && (q.isEmpty() || listOf(p.t["title"], p.t["author_name"], p.slug, users[p.ownerId]?.name, users[p.ownerId]?.email)
                .any { it.orEmpty().lowercase().contains(q) })
        }.map { projJson(it, true) })
    }

    private fun moderate(pid: Int): JSONObject {
        admin()
        val p = projects[pid] ?: notFound("Project not found.", "Progetto non trovato.")
        val note = r.f("note")
        val m = when (r.f("action")) {
            "approve" -> { p.status = "published"; tr("Project approved and published.", "Progetto approvato e pubblicato.") }
            "hide", "takedown" -> { p.status = "hidden"; tr("Project hidden.", "Progetto nascosto.") }
            "reject" -> { p.status = "rejected"; tr("Project rejected.", "Progetto rifiutato.") }
            "feature" -> { p.featured = !p.featured
                if (p.featured) tr("Project featured on the home page.", "Progetto in evidenza nella home.")
                else tr("Project no longer featured.", "Progetto non più in evidenza.") }
            else -> fail(422, "Unknown moderation action.", "Azione di moderazione sconosciuta.")
        }
        if (note.isNotBlank()) p.adminNote = note
        p.updatedAt = now()
        return obj("project" to projJson(p, true), "message" to m)
    }

    private fun adminUsers(): JSONObject {
        admin()
        val q = r.q("q").lowercase()
        return obj("users" to users.values.reversed().filter { u ->
            q.isEmpty() || listOf(u.name, u.email, u.referralCode).any { it.lowercase().contains(q) }
        }.map { userJson(it, true) })
    }

    private fun adminUser(uid: Int): JSONObject {
        admin()
        val u = users[uid] ?: notFound("User not found.", "Utente non trovato.")
        return obj("user" to userJson(u, true), "referrer" to u.referredBy?.let { users[it] }?.let { obj("id" to it.id, "name" to it.name) },
            "history" to history(u), "projects" to projects.values.filter { it.ownerId == u.id }.reversed().map { projJson(it, true) },
            "invited" to invited(u).map { userJson(it, false) })
    }

    private fun updateUser(uid: Int): JSONObject {
        val me = admin()
        val u = users[uid] ?: notFound("User not found.", "Utente non trovato.")
        val role = r.f("role").ifBlank { u.role }; val status = r.f("status").ifBlank { u.status }; val quota = r.f("quota_mb")
        if (role !in setOf("user", "admin")) fail(422, "Choose a valid role.", "Scegli un ruolo valido.")
        if (status !in setOf("active", "banned")) fail(422, "Choose a valid status.", "Scegli uno stato valido.")
        if (quota.isNotEmpty() && quota.toLongOrNull()?.takeIf { it >= 0 } == null) fail(422, "The quota must be a number of MB.", "Lo spazio deve essere un numero di MB.")
        if (u.id == me.id && (role != "admin" || status != "active")) fail(422, "You cannot remove your own admin access.", "Non puoi toglierti l'accesso da amministratore.")
        u.role = role; u.status = status
        if (quota.isNotEmpty()) u.quotaBytes = quota.toLong() * 1024 * 1024
        if (status == "banned") tokens.entries.removeIf { it.value == u.id }
        return obj("user" to userJson(u, true), "message" to tr("User updated.", "Utente aggiornato."))
    }

    private fun adjustPoints(uid: Int): JSONObject {
        admin()
        val u = users[uid] ?: notFound("User not found.", "Utente non trovato.")
        val delta = r.f("delta").removePrefix("+").toIntOrNull()?.takeIf { it != 0 }
            ?: fail(422, "Enter the points to add (e.g. 10) or remove (e.g. -5).", "Inserisci i punti da aggiungere (es. 10) o togliere (es. -5).")
        if (u.points + delta < 0) throw Fail(422, tr("${u.name} has only ", "${u.name} ha solo ") + pts(u.points) + ".")
        credit(u, delta, "admin", r.f("note"))
        return obj("user" to userJson(u, true), "points" to u.points,
            "message" to tr("Points updated: ${u.name} now has ${u.points}.", "Punti aggiornati: ${u.name} ora ne ha ${u.points}."))
    }

    private fun adminMessages(): JSONObject {
        admin()
        val kind = r.q("kind")
        val list = contacts.values.reversed().filter { kind.isEmpty() || it.kind == kind }
        val out = list.map(::contactJson)
        list.forEach { it.isRead = true }   // listed once, read from then on
        return obj("messages" to out)
    }

    private fun saveSponsor(): JSONObject {
        val a = admin()
        val old = r.f("id").toIntOrNull()?.takeIf { it != 0 }?.let { sponsors[it] ?: notFound("Sponsor not found.", "Sponsor non trovato.") }
        fun text(k: String, cur: String) = if (r.has(k)) r.f(k) else cur
        val name = text("name", old?.name.orEmpty())
        val type = text("sponsor_type", old?.sponsorType ?: "company").ifBlank { "company" }
        val tier = text("tier", old?.tier ?: "supporter").ifBlank { "supporter" }
        val placement = text("placement", old?.placement ?: "both").ifBlank { "both" }
        if (name.isBlank()) fail(422, "Enter the sponsor's name.", "Inserisci il nome dello sponsor.")
        if (type !in sponsorTypes) fail(422, "Choose a valid sponsor type.", "Scegli un tipo di sponsor valido.")
        if (tier !in tiers) fail(422, "Choose a valid level.", "Scegli un livello valido.")
        if (placement !in placements) fail(422, "Choose a valid placement.", "Scegli una posizione valida.")
        val url = link(text("url", old?.url.orEmpty()), "Link", "Link")
        val dates = listOf("starts_on" to old?.startsOn, "ends_on" to old?.endsOn).map { (k, cur) ->
            text(k, cur.orEmpty()).also {
                if (it.isNotEmpty() && runCatching { LocalDate.parse(it) }.isFailure) fail(422, "Write dates as YYYY-MM-DD.", "Scrivi le date come AAAA-MM-GG.")
            }
        }
        if (dates[0].isNotEmpty() && dates[1].isNotEmpty() && dates[1] < dates[0])
            fail(422, "The end date comes before the start date.", "La data di fine è prima di quella di inizio.")
        val sort = text("sort", old?.sort?.toString() ?: "0").ifBlank { "0" }.toIntOrNull() ?: fail(422, "The order must be a number.", "L'ordine deve essere un numero.")
        val logo = r.files["logo"]?.firstOrNull(); val banner = r.files["banner"]?.firstOrNull()
        checkFiles(a, listOfNotNull(logo, banner))
        val sp = old ?: SponsorRec(newId()).also { sponsors[it.id] = it }
        sp.name = name; sp.sponsorType = type; sp.tier = tier; sp.placement = placement; sp.url = url; sp.tagline = text("tagline", sp.tagline)
        sp.startsOn = dates[0]; sp.endsOn = dates[1]; sp.sort = sort
        if (r.has("active")) sp.active = r.flag("active")
        if (logo != null) { dropUpload(sp.logo); sp.logo = store(a, logo) }
        if (banner != null) { dropUpload(sp.banner); sp.banner = store(a, banner) }
        return obj("sponsor" to sponsorJson(sp), "message" to tr("Sponsor saved.", "Sponsor salvato."))
    }

    private fun deleteSponsor(sid: Int): JSONObject {
        admin()
        val sp = sponsors.remove(sid) ?: notFound("Sponsor not found.", "Sponsor non trovato.")
        dropUpload(sp.logo); dropUpload(sp.banner)
        return msg("Sponsor deleted.", "Sponsor eliminato.")
    }
}
