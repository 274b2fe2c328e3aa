/*
 * Drives the support and information screens from MainActivity against a StandIn server configured
 * with creator, app and donation settings, then checks both what is shown and what the server
 * stored. Helpers find nodes by visible text or field label, scroll when the node lies in a
 * scrollable container, and poll in idle-and-sleep loops for up to ten seconds. Outgoing links and
 * copies are read from Robolectric shadows, and the photo picker is answered in place with a
 * generated PNG. Most tests build data through StandInRule first, then switch the local session to
 * the role the screen needs.
 */
package com.brilezo.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.brilezo.app.data.Session
import com.brilezo.stub.StandInSettings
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

/** J16-J22: tickets, community, sponsor, contact, donate, about and the More menu, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {
    /**
     * These settings seed /config, so the About and Donate screens show values the assertions can
     * match exactly.
     */
    private val standIn = StandInRule(StandInSettings(
        creator = mapOf("name" to "Grace Maker", "role" to "Robot builder", "linkedin" to "https://linkedin.example/grace"),
        app = mapOf("github_profile" to "https://github.com/grace-maker"),
        donate = mapOf("paypal_url" to "https://paypal.example/bz", "kofi_url" to "https://ko-fi.example/bz",
            "buymeacoffee_url" to "https://coffee.example/bz", "iban" to IBAN, "iban_holder" to "BrileZo APS")))
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Substring match, so a label inside a longer line also counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, expect: String? = null) {
        compose.waitForText(text)
        // Clicks the first match when several nodes share the text; performScrollTo throws for a
        // node outside a scroll container, so runCatching lets taps on fixed items go through.
        compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
        expect?.let { compose.waitForText(it) }
    }

    /**
     * Finds the editable node whose text includes the label and replaces its whole content, so
     * repeated calls overwrite the value instead of appending to it.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun back() {
        // Back goes through the activity's dispatcher on the UI thread, as a system back press
        // would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * The failure message is built lazily, so it reports the state at the moment of timeout, such
     * as the latest toast.
     */
    private fun waitUntil(what: () -> String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end, what)
            compose.waitForIdle(); Thread.sleep(20)
        }
    }

    /**
     * Matches the text as a substring of the latest toast only; earlier toasts are not searched.
     */
    private fun waitToast(text: String) =
        waitUntil({ "no toast '$text'; last: ${ShadowToast.getTextOfLatestToast()}" }) { ShadowToast.getTextOfLatestToast()?.contains(text) == true }

    /**
     * Consumes the next started activity recorded by Robolectric; null if nothing was started.
     */
    private fun opened(): String? = shadowOf(app).nextStartedActivity?.data?.toString()

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    /** Taps [button], then answers the photo picker it starts with a small PNG. */
    private fun attach(button: String) {
        tap(button)
        // Reads back the picker request that the tap recorded, so the result can be sent to that
        // same intent.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // nanoTime makes each URI unique, so a second attachment does not reuse the first
        // registration.
        val uri = Uri.parse("content://test/shot${System.nanoTime()}.png")
        // A 4x4 ARGB bitmap compressed at quality 100 gives real PNG bytes for the app to read.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The content resolver serves these bytes for the URI, as a gallery provider would.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        compose.waitForIdle()
    }

    /** Tappable pictures with no text: the screenshots in a ticket's thread. */
    private fun pictures() = compose.onAllNodes(SemanticsMatcher("picture") {
        // A clickable node with no text, description or role counts as a thumbnail; two are
        // expected, one from the new ticket and one from the reply.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Role !in it.config
    }).fetchSemanticsNodes().size

    private fun openMore() {
        compose.waitForText("Home")
        compose.onNodeWithContentDescription("More").performClick()
        compose.waitForText("All projects")
    }

    @Test
    fun tickets() {
        val user = standIn.signUp()
        compose.waitForText("Home")
        tap("Ticket", "Open a ticket")
        // A help entry expands to its answer before the form is opened.
        tap("How do I earn points?", "each friend who signs up 10 points")
        tap("Open a ticket", "Send ticket")
        type("Subject", "Printer jams")
        // Each pair moves a selector from its default to the value asserted below: category
        // hardware and priority high.
        tap("Software"); tap("Hardware")
        tap("Normal"); tap("High")
        type("Device / system", "HP LaserJet")
        type("Describe the problem", "Paper gets stuck")
        attach("Attach a screenshot (optional)")
        tap("Send ticket", "Paper gets stuck")
        // The id comes from the server's list, whose first entry is the only ticket this user has.
        val id = standIn.get("/tickets").getJSONArray("tickets").getJSONObject(0).getInt("id")
        compose.waitForText("Ticket #$id")
        assertTrue(shown("Hardware · HP LaserJet"))
        assertEquals("high", standIn.get("/tickets/$id").getJSONObject("ticket").getString("priority"))

        standIn.logInAdmin()
        // The staff reply is posted as admin; the user's session is put back right after, so the
        // open thread keeps acting as the user.
        standIn.post("/admin/tickets/$id/reply", mapOf("body" to "Try a new cable", "status" to "answered"))
        Session.loggedIn(app, user.getString("token"), user.getJSONObject("user"))
        type("Reply", "Still stuck")
        attach("Attach screenshot")
        tap("Send", "Try a new cable")
        compose.waitForText("Still stuck")
        fun left(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.left
        // Staff messages sit further right than the user's own, compared by their left edge in
        // root coordinates.
        assertTrue("the staff reply sits on the staff side", left("Try a new cable") > left("Still stuck"))
        assertEquals(2, pictures())
    }

    @Test
    fun closedTicketShowsTheNoteToTheUserAndTheFormToStaff() {
        standIn.signUp()
        val id = standIn.post("/tickets", mapOf("subject" to "Screen flickers", "category" to "hardware", "body" to "Since Monday")).getInt("id")
        compose.waitForText("Home")
        tap("Ticket", "#$id Screen flickers")
        tap("#$id Screen flickers", "Since Monday")
        tap("Close ticket")
        // Closing confirms with a toast carrying the id, and the list then marks the ticket
        // Closed.
        waitToast("Ticket #$id closed.")
        compose.waitForText("Closed")
        tap("#$id Screen flickers", "This ticket is closed")
        assertFalse(shown("Close ticket"))
        // A closed ticket offers its owner no text input at all.
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

        standIn.logInAdmin()
        compose.open("admin/ticket/$id")
        compose.waitForText("Set status")
        // Staff see the status form instead of the closed notice.
        assertFalse(shown("This ticket is closed"))
    }

    @Test
    fun community() {
        standIn.logInAdmin()
        standIn.post("/admin/projects", mapOf("title" to "Robot Arm", "short_desc" to "A printed arm", "category" to "app",
            "origin" to "school", "status" to "published", "github_url" to "https://github.com/example/arm"))
        val ada = standIn.signUp()
        // The second user signs up with the first user's code, which gives the referrer one invite
        // and 10 points in the leaderboard below.
        standIn.signUp("Bea", "bea@example.test", ref = ada.getJSONObject("user").getString("referral_code"))
        Session.logoutLocal(app)
        compose.waitForText("Home")
        tap("Community", "Leaderboard")
        val t = compose.texts()
        // texts() keeps screen order, so each stat's number is the text just before its label.
        assertEquals("3", t[t.indexOf("Members") - 1])
        assertEquals("1", t[t.indexOf("Projects") - 1])
        assertEquals(listOf("Ada", "1 friends invited", "10 pt"), t.subList(t.indexOf("Ada"), t.indexOf("Ada") + 3))
        // The two texts before a name hold its rank and its initial letter: second place and B.
        assertEquals(listOf("2", "B", "Bea", "0 friends invited", "0 pt"), t.subList(t.indexOf("Bea") - 2, t.indexOf("Bea") + 3))
        tap("Robot Arm", "Download from GitHub")
    }

    @Test
    fun sponsor() {
        standIn.logInAdmin()
        standIn.post("/admin/sponsors", mapOf("name" to "Acme Tools", "tagline" to "Tools for makers", "url" to "https://acme.example"))
        Session.logoutLocal(app)
        openMore()
        tap("Become a sponsor", "Packages")
        compose.waitForText("Acme Tools")
        assertTrue(shown("A project made for you"))
        tap("Gold")
        // Picking a package card fills the package field with that card's name.
        assertTrue(compose.onAllNodes(hasText("Package of interest") and hasText("Gold")).fetchSemanticsNodes().isNotEmpty())
        type("Name and surname *", "Carla Rossi")
        type("Company / organization", "Rossi srl")
        type("Email *", "carla@rossi.test")
        type("Message *", "Gold for a year")
        tap("I have read the privacy policy")
        tap("Send request")
        waitToast("Thank you! We have received your request")
        compose.waitForText("All projects")
        standIn.logInAdmin()
        val m = standIn.get("/admin/messages").getJSONArray("messages").getJSONObject(0)
        // The server stores the package in lower case, though the card shows it capitalized.
        assertEquals(listOf("sponsor", "Carla Rossi", "gold", "Rossi srl", "Gold for a year"),
            listOf("kind", "name", "package", "company", "message").map(m::getString))
    }

    @Test
    fun contact() {
        standIn.signUp()
        openMore()
        tap("Contact", "Write to us")
        // A logged-in user's name and email are prefilled from the session.
        field("Name and surname *").assert(hasText("Ada"))
        field("Email *").assert(hasText("ada@example.test"))
        type("Message *", "Can you build a timer?")
        tap("I have read the privacy policy")
        tap("Send")
        waitToast("Message sent: we will answer you by email.")
        compose.waitForText("All projects")
        standIn.logInAdmin()
        val m = standIn.get("/admin/messages").getJSONArray("messages").getJSONObject(0)
        assertEquals(listOf("contact", "Ada", "ada@example.test", "Can you build a timer?"),
            listOf("kind", "name", "email", "message").map(m::getString))
    }

    @Test
    fun formsShowTheServersErrorAndStay() {
        compose.waitForText("Home")
        compose.open("contact")
        // Validation errors from the server come back as toasts while the form stays on screen; in
        // each form the first error is the missing name.
        tap("Send")
        waitToast("Enter your name.")
        type("Name and surname *", "Bo")
        type("Email *", "bo@example.test")
        type("Message *", "Hello")
        tap("Send")
        waitToast("You must accept the privacy policy.")
        assertTrue(shown("Write to us"))

        compose.open("sponsor")
        tap("Send request")
        waitToast("Enter your name.")
        assertTrue(shown("Packages"))

        standIn.signUp()
        compose.open("ticket_new?project=Atlas")
        // The project query parameter prefills the subject.
        field("Subject").assert(hasText("Problem with Atlas"))
        tap("Send ticket")
        waitToast("Describe the problem.")
        assertTrue(shown("Send ticket"))
    }

    @Test
    fun donate() {
        val link = standIn.signUp().getJSONObject("user").getString("share_link")
        openMore()
        tap("Donate", "Support BrileZo")
        tap("Donate with PayPal"); assertEquals("https://paypal.example/bz", opened())
        tap("Ko-fi"); assertEquals("https://ko-fi.example/bz", opened())
        tap("Buy Me a Coffee"); assertEquals("https://coffee.example/bz", opened())
        assertTrue(shown("BrileZo APS"))
        tap("Copy IBAN"); assertEquals(IBAN, clip())
        // These tips lead to other screens; back returns to the donate page before the next tap.
        tap("Leave a like on the projects you enjoy", "Demo templates only"); back()
        tap("Your company can become a sponsor", "Packages"); back()
        tap("Tell your friends about BrileZo", "Share and earn points")
        tap("Copy link"); assertEquals(link, clip())
    }

    @Test
    fun about() {
        openMore()
        tap("About the creator", "Grace Maker")
        assertTrue(shown("Robot builder"))
        tap("LinkedIn"); assertEquals("https://linkedin.example/grace", opened())
        tap("GitHub"); assertEquals("https://github.com/grace-maker", opened())
        tap("Contact me", "Write to us")
    }

    @Test
    fun more() {
        standIn.logInAdmin()
        val titles = listOf("game" to "Space Race", "app" to "Photo Box", "ebook" to "Kotlin Book", "web" to "Shop Kit")
        titles.forEach { (cat, title) ->
            standIn.post("/admin/projects", mapOf("title" to title, "short_desc" to "A demo", "category" to cat, "status" to "published",
                "github_url" to "https://github.com/example/x", "is_template" to if (cat == "web") "1" else ""))
        }
        Session.logoutLocal(app)
        openMore()
        assertFalse(shown("Admin panel"))
        fun row(text: String, expect: String) { tap(text, expect); back(); compose.waitForText("All projects") }
        row("All projects", "Shop Kit")
        listOf("Games", "App", "Ebook Kindle", "Demo templates").zip(titles.map { it.second }).forEach { (text, title) ->
            tap(text, title)
            // Each category filter shows exactly its own project out of the four titles.
            assertEquals(listOf(title), titles.map { it.second }.filter(::shown))
            back(); compose.waitForText("All projects")
        }
        row("Community and leaderboard", "Leaderboard")
        // Without a session, these entries lead to the login screen.
        for (gated in listOf("Rewards", "Free manuals", "Support tickets")) row(gated, "Welcome back")
        row("Invite with QR", "Join with a QR code")
        row("Donate", "Support BrileZo")
        row("Become a sponsor", "Packages")
        row("Contact", "Write to us")
        row("About the creator", "Why BrileZo")
        val site = standIn.server.url
        tap("Open the website"); assertEquals(site, opened())
        tap("Privacy"); assertEquals("$site/privacy", opened())
        tap("Terms of use"); assertEquals("$site/terms", opened())

        standIn.signUp()
        row("Rewards", "Free software reward")
        row("Free manuals", "Unlock your manual")
        row("Support tickets", "Open a ticket")
        tap("Share BrileZo", "Share and earn points")
        // The share sheet is dismissed with a system back press before the menu is checked again.
        Espresso.pressBack()
        compose.waitForIdle()
        // A plain user still gets no admin entry; it appears only after the admin logs in.
        assertFalse(shown("Admin panel"))
        standIn.logInAdmin()
        row("Admin panel", "Visits today")

        // Switching the language relabels the menu, as the row's new label and the Italian list
        // title show.
        tap("Language: English", "Lingua: Italiano")
        assertTrue(shown("Tutti i progetti"))
        tap("Giochi", "Space Race")
        // Polls until no node reads the English category label, which fails the test if labels
        // from /config stay in English after the switch.
        waitUntil({ "labels from /config stay in English" }) { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isEmpty() }
        back(); back()
        compose.waitForText("Esplora i progetti")
        assertTrue(shown("Progetti"))
    }

    private companion object {
        const val IBAN = "IT60X0542811101000000123456"
    }
}
