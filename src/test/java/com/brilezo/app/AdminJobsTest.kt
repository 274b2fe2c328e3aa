/*
 * Exercises the admin area end to end: the dashboard and its access guard, project listing and
 * moderation, user editing and points, software requests with refunds, support tickets, contact
 * messages and sponsors. Each test seeds users and content with direct calls on standIn and
 * switches sessions, either with logInAdmin or with logInAs, which loads a saved sign-up answer
 * straight into Session. It then drives the screens by text and checks toasts, screen texts and
 * the admin endpoints read back. The helpers add scrolling that tolerates fixed layouts, plus
 * polling with a 10 s limit.
 */
package com.brilezo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brilezo.app.data.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The admin area (J23-J29), logged in as the stand-in's admin, plus the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    /**
     * Same order as the account tests: standIn is the outer rule, so it wraps the compose rule.
     */
    private val standIn = StandInRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A getter, so every use fetches the application context anew.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * performScrollTo throws AssertionError when the node has no scrollable ancestor; catching it
     * lets one helper serve both scrolling lists and fixed layouts.
     */
    private fun SemanticsNodeInteraction.scrolled() = try { performScrollTo() } catch (e: AssertionError) { this }
    /**
     * Waits for the text, then clicks the first match, or the last one when last is set. Clicking
     * the last match picks a dialog's button whose label repeats a list button's label, as in the
     * reject flow. With sub set, the text only needs to be part of a node's text.
     */
    private fun tap(text: String, last: Boolean = false, sub: Boolean = false) {
        compose.waitForText(text)
        val all = compose.onAllNodesWithText(text, substring = sub)
        (if (last) all.onLast() else all[0]).scrolled().performClick()
        compose.waitForIdle()
    }
    private fun type(label: String, value: String) {
        compose.waitForText(label)
        // The target is the editable node whose text contains the label, so labels carrying " *"
        // or a hint still match. Replacement overwrites the whole value, so no clearing step is
        // needed, and an empty value empties the field.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).scrolled().performTextReplacement(value)
        compose.waitForIdle()
    }
    private fun choose(label: String, option: String) {
        // A tap on the field lands on the menu's transparent layer above it.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasText(label)).scrolled().performClick()
        compose.waitForIdle()
        // The last node with the option text is clicked. This relies on the open menu's item
        // coming after any other node with the same text, such as the field's current value.
        compose.onAllNodesWithText(option).onLast().performClick()
        compose.waitForIdle()
    }
    private fun toast(text: String) {
        val end = System.currentTimeMillis() + 10_000
        // Only the latest toast is compared. An identical earlier toast would also pass, so
        // successive checks must expect different texts, as the two saves in refundOnReject do.
        while (ShadowToast.getTextOfLatestToast() != text) {
            if (System.currentTimeMillis() > end) throw AssertionError("toast '$text' not shown; last: ${ShadowToast.getTextOfLatestToast()}")
            compose.waitForIdle(); Thread.sleep(20)
        }
    }
    private fun gone(text: String) {
        val end = System.currentTimeMillis() + 10_000
        // Matches on substring, so a longer text that contains the given one also keeps the wait
        // going.
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) {
            if (System.currentTimeMillis() > end) throw AssertionError("'$text' still shown")
            compose.waitForIdle(); Thread.sleep(20)
        }
    }
    private fun shown(text: String) = compose.texts().any { it.contains(text) }
    /**
     * Restores a session from a saved sign-up or login answer without going through the UI; the
     * JSON needs both token and user.
     */
    private fun logInAs(json: JSONObject) = Session.loggedIn(app, json.getString("token"), json.getJSONObject("user"))
    private fun project(title: String) = standIn.post("/my/projects", mapOf("title" to title, "short_desc" to "About $title",
        "github_url" to "https://github.com/example/${title.lowercase().replace(' ', '-')}"))
    private fun pngUri(name: String): Uri {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        // Each name gives its own URI, so logo and banner get separate images.
        val uri = Uri.parse("content://media/picked/$name")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        return uri
    }
    private fun pick(button: String, uri: Uri) {
        tap(button)
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Answers the picker request with RESULT_OK and the given URI, as if a file had been
        // chosen.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    /** The text shown right after [label] (a stat's value, a menu row's counter). */
    private fun after(label: String): String { val t = compose.texts(); return t[t.indexOf(label) + 1] }
    /** The first icon button with no text or description on screen (a "+" or delete icon). */
    private fun iconButton() = compose.onAllNodes(SemanticsMatcher("bare icon button") {
        // Every matching node needs the Button role and neither text nor content description; the
        // first one in tree order is returned.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    })[0]
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    /** J23 and the admin guard: a user is denied (and goes back); the admin sees the dashboard built from the stand-in's state. */
    @Test
    fun dashboardAndGuard() {
        compose.waitForText("Home")
        // A regular user is signed in first, so opening the admin route hits the guard.
        standIn.signUp()
        project("Pixel Garden")
        standIn.post("/contact", mapOf("name" to "Bea", "email" to "bea@example.test", "message" to "Hi", "privacy" to "1"))
        compose.open("admin")
        compose.waitForText("Access denied")
        assertFalse(shown("Visits today"))
        compose.onNode(hasContentDescription("Back")).performClick()
        compose.waitForText("Explore projects")
        // standIn.get throws on a refused answer, so the admin endpoint denies this user as well,
        // not only the screen.
        assertTrue(runCatching { standIn.get("/admin/dashboard") }.isFailure)

        standIn.logInAdmin()
        // One public visit to /projects, which later shows among the top pages with a count of
        // one.
        standIn.get("/projects")
        compose.open("admin")
        compose.waitForText("Visits today")
        // The signed-up user and the admin account.
        assertEquals("2", after("Members"))
        assertEquals("0", after("Published projects"))
        assertEquals("1", after("/projects"))              // top pages
        assertEquals("1", after("Projects"))               // menu counters
        assertEquals("1", after("Messages and sponsor requests"))
        // This row has no counter, so the text after it is the next menu row's label.
        assertEquals("Software requests", after("Users and points"))
        assertTrue(shown("Visits in the last 30 days"))
        assertEquals("Pixel Garden", after("Projects to approve"))
        tap("Users and points")
        compose.waitForText("ada@example.test")
    }

    /** J24: the list by status and search; hide and feature with the server's message and a reload; edit, create and delete any project. */
    @Test
    fun projects() {
        compose.waitForText("Home")
        standIn.signUp()
        project("Pixel Garden"); project("Moon Rover")
        standIn.logInAdmin()
        // A project the admin creates goes straight to Published, since the Pending filter below
        // hides it.
        val star = standIn.post("/admin/projects", mapOf("title" to "Star Chart", "short_desc" to "Sky", "github_url" to "github.com/example/star"))
        compose.open("admin")
        tap("Projects")
        compose.waitForText("Star Chart")
        tap("Pending")
        gone("Star Chart"); compose.waitForText("Moon Rover"); compose.waitForText("Pixel Garden")
        // The lowercase query still finds "Moon Rover", so the search ignores case.
        type("Search title or user", "moon"); tap("Search")
        gone("Pixel Garden"); compose.waitForText("Moon Rover")

        tap("Published"); type("Search title or user", ""); tap("Search")
        compose.waitForText("Star Chart"); tap("Feature")
        toast("Project featured on the home page.")
        // A featured project shows a star after its title, and its button turns to Unfeature.
        compose.waitForText("Star Chart ⭐"); compose.waitForText("Unfeature")
        tap("Hide")
        toast("Project hidden.")
        gone("Star Chart")
        assertEquals("hidden", standIn.get("/admin/projects/${star.getInt("id")}").getJSONObject("project").getString("status"))

        // All includes the hidden project, which keeps its star.
        tap("All"); tap("Star Chart ⭐")
        compose.waitForText("Edit project")
        type("Title *", "Star Atlas"); choose("Status", "Published")
        tap("Save project")
        toast("Project saved.")
        compose.waitForText("Star Atlas ⭐")
        assertEquals("published", standIn.get("/admin/projects/${star.getInt("id")}").getJSONObject("project").getString("status"))

        compose.onNode(hasContentDescription("Back")).performClick()
        tap("New project")
        compose.waitForText("Upload a project")
        type("Title *", "Comet Log"); type("Short description * (max 255)", "Logs comets")
        type("GitHub link (folder or repository) *", "github.com/example/comet")
        tap("Save project")
        toast("Project saved.")
        compose.open("admin/projects")
        compose.waitForText("Comet Log")
        // The meta line for a project created from the admin area.
        assertTrue(shown("Software · Official · Admin"))
        tap("Comet Log")
        compose.waitForText("Edit project")
        // On the edit screen, the first bare icon button is the delete action.
        iconButton().performClick()
        toast("Project deleted.")
        compose.waitForText("Star Atlas"); gone("Comet Log")
    }

    /** Moderation: a pending project approved by the admin shows publicly; a rejected one shows the reason to its owner. */
    @Test
    fun moderation() {
        compose.waitForText("Home")
        val ada = standIn.signUp()
        project("Moon Rover"); project("Sky Map")
        standIn.logInAdmin()
        // With empty filters the public list still shows none, since pending projects are not
        // public.
        compose.open("projects?cat=&template=0&q=")
        compose.waitForText("No projects")
        assertFalse(shown("Moon Rover"))

        compose.open("admin")
        compose.waitForText("Projects to approve")
        // The first Approve belongs to the pending project that disappears next.
        tap("Approve")
        toast("Project approved and published.")
        gone("Moon Rover")
        compose.open("projects?cat=&template=0&q=")
        compose.waitForText("Moon Rover")

        compose.open("admin/projects")
        tap("Reject")
        compose.waitForText("Reject project")
        // The last editable node is the dialog's reason field, which comes after any list field on
        // the page.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Add screenshots, please")
        // The last Reject is the dialog's confirm button, not the row's.
        tap("Reject", last = true)
        toast("Project rejected.")

        logInAs(ada)
        compose.open("profile")
        compose.waitForText("Sky Map")
        compose.onNodeWithText("Add screenshots, please").scrolled()
        // On the owner's profile, the rejected project shows its reason right below it, ahead of
        // the published one.
        assertEquals(listOf("Sky Map", "Add screenshots, please", "Moon Rover"),
            compose.texts().filter { it in setOf("Sky Map", "Add screenshots, please", "Moon Rover") })
    }

    /** J25: search by code; the user page with history, projects, invited; role, status and quota (MB) saved; points added with a note. */
    @Test
    fun users() {
        compose.waitForText("Home")
        val ada = standIn.signUp()
        project("Pixel Garden")
        val code = ada.getJSONObject("user").getString("referral_code")
        val adaId = ada.getJSONObject("user").getInt("id")
        // The second user joins with the first user's code, which later shows under her invited
        // friends.
        standIn.signUp("Bob", "bob@example.test", ref = code)
        standIn.logInAdmin()
        compose.open("admin/users")
        compose.waitForText("bob@example.test")
        // Searching by the inviter's code, in lowercase, leaves only the inviter; the invited user
        // does not match.
        type("Name, email or invite code", code.lowercase()); tap("Search")
        gone("bob@example.test")
        tap("Ada")
        compose.waitForText("Code $code")
        compose.waitForText("Friend signed up: Bob")
        compose.onNodeWithText("Pixel Garden (Pending review)").scrolled()
        compose.onNodeWithText("Invited friends (1)").scrolled()
        assertTrue(shown("Bob · "))

        choose("Role", "Admin"); choose("Status", "Suspended"); type("Image space (MB)", "200")
        tap("Save")
        toast("User updated.")
        val u = standIn.get("/admin/users/$adaId").getJSONObject("user")
        // The Suspended choice is stored as status "banned".
        assertEquals("admin", u.getString("role")); assertEquals("banned", u.getString("status"))
        // Megabytes are stored as bytes: 200 × 1024 × 1024 = 209,715,200.
        assertEquals(200L * 1024 * 1024, u.getLong("quota_bytes"))
        compose.waitForText("/ 200.0 MB")

        type("Add / remove (e.g. 10 or -5)", "-4"); type("Reason", "Spam shares")
        tap("Apply")
        // Taking 4 leaves 6, so the balance was 10 before, from the one referral.
        toast("Points updated: Ada now has 6.")
        compose.waitForText("Points: 6")
        compose.onNodeWithText("Spam shares").scrolled()
        // In the points history, the change is shown just before its note.
        assertEquals("-4", compose.texts().let { it[it.indexOf("Spam shares") - 1] })
        assertEquals(6, standIn.get("/admin/users/$adaId").getJSONObject("user").getInt("points"))
    }

    /** Ada, given 100 points by the admin, asks for a "Timer app"; returns her sign-up and the request. */
    private fun timerAppRequest(): Pair<JSONObject, JSONObject> {
        compose.waitForText("Home")
        val ada = standIn.signUp()
        val adaId = ada.getJSONObject("user").getInt("id")
        standIn.logInAdmin()
        // The admin gives 100 points; the request then spends them, leaving a balance of 0, as the
        // tests below check.
        standIn.post("/admin/users/$adaId/points", mapOf("delta" to "100", "note" to "gift"))
        logInAs(ada)
        return ada to standIn.post("/rewards", mapOf("software_type" to "app", "title" to "Timer app", "description" to "A kitchen timer"))
    }

    /** J26: the requests list; status, message, delivery link and notify saved; the user sees status and link in Rewards. */
    @Test
    fun rewards() {
        val (ada, _) = timerAppRequest()
        standIn.logInAdmin()
        compose.open("admin")
        // The one open request is counted on the dashboard.
        assertEquals("1", after("Software requests"))
        tap("Software requests")
        compose.waitForText("Timer app")
        assertTrue(shown("Ada · App · "))
        // Matched on substring because the row's text holds more than the title.
        tap("Timer app", sub = true)
        compose.waitForText("A kitchen timer")
        assertTrue(shown("Ada · ada@example.test · balance 0 pt"))
        choose("Status", "Completed")
        type("Message for the user", "Enjoy it")
        type("Delivery link (GitHub, download...)", "example.test/timer.zip")
        tap("Save")
        toast("Request updated. Ada has been notified.")

        logInAs(ada)
        compose.open("rewards")
        compose.waitForText("Reply from the admin: Enjoy it")
        assertTrue(shown("Completed"))
        tap("Download your software")
        assertEquals("https://example.test/timer.zip", opened().dataString)
    }

    /** Refund on reject: rejecting a software request gives its points back, once, in the balance and the ledger. */
    @Test
    fun refundOnReject() {
        val (ada, req) = timerAppRequest()
        standIn.logInAdmin()
        // Opens the request's page directly by its id.
        compose.open("admin/reward/" + req.getJSONObject("request").getInt("id"))
        compose.waitForText("balance 0 pt")
        choose("Status", "Rejected")
        tap("Save")
        // The first reject gives back the full 100 points.
        toast("Request updated. 100 points refunded. Ada has been notified.")
        compose.waitForText("balance 100 pt")
        // Saving again with the same status refunds nothing more.
        tap("Save")
        toast("Request updated. Ada has been notified.")
        val user = standIn.get("/admin/users/" + ada.getJSONObject("user").getInt("id"))
        assertEquals(100, user.getJSONObject("user").getInt("points"))
        // The newest history entry comes first.
        assertEquals("Refund: Timer app", user.getJSONArray("history").getJSONObject(0).getString("label"))
    }

    /** J27: tickets by status; a reply with a status reaches the user's thread as staff. */
    @Test
    fun tickets() {
        compose.waitForText("Home")
        val ada = standIn.signUp()
        val t = standIn.post("/tickets", mapOf("subject" to "Printer jams", "category" to "hardware", "body" to "Every page"))
        val old = standIn.post("/tickets", mapOf("subject" to "Old issue", "body" to "Solved"))
        // The second ticket is closed, so only the first counts as open.
        standIn.post("/tickets/${old.getInt("id")}/close")
        standIn.logInAdmin()
        compose.open("admin")
        assertEquals("1", after("Support tickets"))
        tap("Support tickets")
        // The default To handle filter leaves closed tickets out.
        compose.waitForText("Printer jams"); assertFalse(shown("Old issue"))
        tap("Closed")
        compose.waitForText("Old issue"); gone("Printer jams")
        tap("To handle")
        tap("Printer jams", sub = true)
        compose.waitForText("Every page")
        type("Reply", "Try a new cartridge")
        choose("Set status", "Waiting for user")
        tap("Send")
        // The admin-side status label Waiting for user appears to the user as Waiting for your
        // reply.
        toast("Reply sent; the ticket is now: Waiting for your reply")
        compose.waitForText("Try a new cartridge")

        logInAs(ada)
        compose.open("ticket/" + t.getInt("id"))
        compose.waitForText("Try a new cartridge")
        assertTrue(shown("Waiting for your reply"))
        // Index 1 is the admin's reply, after the user's opening message.
        val m = standIn.get("/tickets/" + t.getInt("id")).getJSONArray("messages").getJSONObject(1)
        assertTrue(m.getBoolean("is_staff"))
        assertTrue(compose.texts().any { it.startsWith("Admin · ") })
    }

    /** J28: contact and sponsor requests by kind, unread ones counted; reply by e-mail; delete. */
    @Test
    fun messages() {
        compose.waitForText("Home")
        standIn.post("/contact", mapOf("name" to "Bea", "email" to "bea@example.test", "message" to "Hello there", "privacy" to "1"))
        standIn.post("/sponsor-request", mapOf("name" to "Carl", "email" to "carl@example.test", "company" to "Acme",
            "package" to "gold", "sponsor_type" to "company", "message" to "We'd like to help", "privacy" to "1"))
        standIn.logInAdmin()
        compose.open("admin")
        // Both the contact message and the sponsor request count as unread.
        assertEquals("2", after("Messages and sponsor requests"))
        tap("Messages and sponsor requests")
        compose.waitForText("Hello there"); compose.waitForText("We'd like to help")
        tap("Sponsor requests")
        gone("Hello there")
        assertTrue(shown("Sponsor · Gold")); assertTrue(shown("Carl · Acme (Company)"))
        tap("Contacts")
        gone("We'd like to help"); compose.waitForText("Hello there")
        tap("Reply")
        // Reply opens a mailto intent addressed to the sender.
        assertEquals("mailto:bea@example.test?subject=BrileZo%20%E2%80%94%20reply", opened().dataString)
        // The first bare icon button here is the message's delete action.
        iconButton().performClick()
        gone("Hello there")
        compose.waitForText("No messages.")
        assertEquals(1, standIn.get("/admin/messages").getJSONArray("messages").length())

        compose.onNode(hasContentDescription("Back")).performClick()
        compose.waitForText("Visits today")
        // Opening the list marked every message read, so the row lost its counter and the next
        // text is the next menu label.
        assertEquals("Sponsor banners", after("Messages and sponsor requests"))   // all read now
    }

    /** J29: sponsors list with labels; create with logo and banner, dates, placement, order, active; edit; delete; public shows active ones. */
    @Test
    fun sponsors() {
        compose.waitForText("Home")
        standIn.logInAdmin()
        compose.open("admin/sponsors")
        compose.waitForText("No sponsors yet.")
        // With no sponsors listed, the first bare icon button is the add button.
        iconButton().performClick()
        compose.waitForText("New sponsor")
        type("Name *", "Acme"); type("Sponsor website", "acme.example"); type("Tagline", "Tools for makers")
        choose("Type", "Association / School"); choose("Tier", "Gold"); choose("Placement", "Both")
        type("From (YYYY-MM-DD)", "2020-01-01"); type("To (YYYY-MM-DD)", "2099-12-31"); type("Order", "2")
        pick("Logo", pngUri("logo")); pick("Banner", pngUri("banner"))
        tap("Save sponsor")
        toast("Sponsor saved.")
        // The list shows the tier together with a shortened type label.
        compose.waitForText("Gold · Association")
        val acme = standIn.get("/admin/sponsors").getJSONArray("sponsors").getJSONObject(0)
        assertEquals("both", acme.getString("placement")); assertEquals(2, acme.getInt("sort"))
        assertEquals("2099-12-31", acme.getString("ends_on")); assertEquals("https://acme.example", acme.getString("url"))
        assertFalse(acme.isNull("logo_url")); assertFalse(acme.isNull("banner_url"))

        // The second sponsor is created active through the endpoint; tapping Active in its form
        // turns it off.
        standIn.post("/admin/sponsors", mapOf("name" to "Beta", "tier" to "silver", "active" to "1"))
        compose.open("admin/sponsors")
        tap("Beta")
        compose.waitForText("Save sponsor")
        tap("Active")
        tap("Save sponsor")
        toast("Sponsor saved.")
        compose.waitForText("Disabled")
        // The public sponsor page shows only active sponsors, so the disabled one is absent.
        compose.open("sponsor")
        compose.waitForText("Tools for makers")
        // The logo's content description is the sponsor's name.
        compose.onNode(hasContentDescription("Acme")).scrolled()     // the logo, named
        assertFalse(shown("Beta"))

        compose.open("admin/sponsors")
        tap("Acme")
        compose.waitForText("Tools for makers")
        tap("Delete")
        gone("Acme")
        // After the delete, only the second sponsor is left.
        assertEquals(1, standIn.get("/admin/sponsors").getJSONArray("sponsors").length())
    }
}
