/*
 * Drives MainActivity end to end against the StandIn server for startup, deep links, sharing, the
 * invite QR and session expiry, plus two direct checks of DeepLink parsing and Session restore.
 * The Compose rule is empty, so each test starts the activity itself with ActivityScenario and
 * closes it through use. Between launches a test can therefore write prefs or change server state.
 * Helpers read side effects that Robolectric records: the clipboard, the next started activity's
 * URL and toasts. waitFor polls a condition in idle-and-sleep steps for up to ten seconds.
 */
package com.brilezo.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session
import com.brilezo.app.util.L10n
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs J1 start, J2 deep link, J6 share and earn, J15 join, J30 session expiry; each test launches MainActivity itself. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val standIn = StandInRule()
    /**
     * createEmptyComposeRule hosts no activity; it only gives semantics access to whatever
     * ActivityScenario launches, with effects resuming on Dispatchers.Main.
     */
    private val compose = createEmptyComposeRule(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val ctx get() = standIn.context
    private val site = BuildConfig.SITE_URL
    /**
     * Session reads and writes these same preferences, so writing them before a launch or init
     * sets up what a restart would find.
     */
    private fun prefs() = ctx.getSharedPreferences("brilezo_session", Context.MODE_PRIVATE)
    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)
    /**
     * Builds a VIEW intent for a site URL, the same shape an opened web link delivers to
     * MainActivity.
     */
    private fun view(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse(site + path), ctx, MainActivity::class.java)
    private fun clip() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * Pops the next started activity that Robolectric recorded, so each call consumes one; it
     * gives an empty string when there is none.
     */
    private fun nextUrl() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.dataString.orEmpty()
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // check fails with the label after ten seconds; each loop lets Compose go idle and sleeps
        // 20 ms so background work can land.
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; compose.waitForIdle(); Thread.sleep(20) }
    }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun register(name: String) = standIn.post("/auth/register", mapOf("name" to name, "email" to "$name@example.test".lowercase(),
        "password" to "password-1", "password_confirm" to "password-1", "terms" to "1", "device" to "test"))
    /**
     * Creates the project as admin, then clears the local session so the test starts logged out;
     * returns the slug the server assigned.
     */
    private fun newProject(): String {
        standIn.logInAdmin()
        val slug = standIn.post("/admin/projects", mapOf("title" to "Robot Arm", "short_desc" to "A small robot arm.",
            "github_url" to "https://github.com/example/arm")).getJSONObject("project").getString("slug")
        Session.logoutLocal(ctx)
        return slug
    }

    @Test fun start() {
        launch().use {
            // When logged out, the last bottom tab reads Login, and Ticket without a session leads
            // to the login screen.
            compose.waitForText("Login")
            assertTrue(compose.texts().containsAll(listOf("Home", "Projects", "Share", "Ticket", "Login")))
            click("Ticket")
            compose.waitForText("Welcome back")
        }
        // A restart finds an Italian session with a stale profile: language, token and user come back, then /config and /me load.
        val json = register("Ada")
        // commit() writes synchronously, so the values are in place before the launch; the user's
        // name is overwritten with Stale so the later /me refresh can be observed.
        prefs().edit().putString("lang", "it").putString("token", json.getString("token"))
            .putString("user", json.getJSONObject("user").put("name", "Stale").toString()).commit()
        launch().use {
            compose.waitForText("Profilo")
            assertTrue(compose.texts().containsAll(listOf("Home", "Progetti", "Condividi", "Ticket", "Profilo")))
            // Passes only once /me has replaced the stale name with the one from the server.
            waitFor("/me") { Session.user?.name == "Ada" }
            // The config loaded from the server carries the server's own URL as webUrl.
            assertEquals(standIn.server.url, Session.config.webUrl)
            click("Ticket")
            compose.waitForText("Ticket assistenza")
        }
    }

    @Test fun deepLink() {
        val slug = newProject()
        // The ref query parameter is kept as Session.pendingRef while the project route opens.
        launch(view("/project/$slug?ref=CODE7")).use { sc ->
            compose.waitForText("A small robot arm.")
            assertEquals("CODE7", Session.pendingRef)
            // Opened once: back is home, and a recreated activity does not open it again.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Login")
            sc.recreate()
            compose.waitForText("Login")   // still home: the link is not opened again
            // A link that arrives through onNewIntent on the running activity is handled too, and
            // its ref shows on the register screen.
            sc.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view("/register?ref=INV42")) }
            compose.waitForText("You were invited with code INV42")
        }
    }

    @Test fun deepLinkParsing() {
        fun parse(url: String, action: String = Intent.ACTION_VIEW): String? {
            // Seeds route with a sentinel so that a non-VIEW intent, which leaves route untouched,
            // can be told apart from one that sets it to null.
            DeepLink.route = "-"; DeepLink.handle(Intent(action, Uri.parse(url))); return DeepLink.route
        }
        assertEquals("project/robot-arm", parse("$site/project/robot-arm"))
        assertEquals("register", parse("$site/register"))
        assertEquals("", Session.pendingRef)
        assertNull(parse("$site/?ref=HOME1"))             // a home link keeps the code and opens no route
        assertEquals("HOME1", Session.pendingRef)
        assertEquals("register", parse("$site/register?ref="))   // a blank code keeps the pending one
        assertEquals("HOME1", Session.pendingRef)
        assertNull(parse("$site/project"))
        assertNull(parse("$site/terms"))
        assertEquals("-", parse("$site/project/x?ref=SEND", Intent.ACTION_SEND))   // not a VIEW: ignored
        assertEquals("HOME1", Session.pendingRef)
    }

    @Test fun sessionRestore() {
        // A stored profile that does not parse is dropped; the token and language still come back.
        prefs().edit().putString("lang", "it").putString("token", "T1").putString("user", "{broken").commit()
        // The language is forced to English first, so isIt after init can only come from the
        // stored lang.
        L10n.setLang("en")
        Session.init(ctx)
        assertEquals("T1", Api.token)
        assertNull(Session.user)
        assertTrue(L10n.isIt)
        // Logout forgets token and user but keeps the language.
        Session.loggedIn(ctx, "T2", JSONObject().put("id", 5).put("name", "Bo"))
        // logoutLocal must clear the token and user from prefs as well as memory, because init
        // reloads them below.
        Session.logoutLocal(ctx)
        L10n.setLang("en")
        Session.init(ctx)
        assertNull(Api.token)
        assertNull(Session.user)
        assertTrue(L10n.isIt)
    }

    @Test fun shareAndEarn() {
        val slug = newProject()
        // signUp stores the session, so the app launches logged in and its share links carry this
        // code.
        val code = standIn.signUp().getJSONObject("user").getString("referral_code")
        launch().use { sc ->
            // A project's share button: the link carries the code, the post carries the project.
            compose.waitForText("Home")
            compose.open("project/$slug")
            compose.waitForText("A small robot arm.")
            scrollClick("Share")
            compose.waitForText("Share and earn points")
            click("WhatsApp")
            compose.waitForText("Thanks for sharing! +1 point (WhatsApp).")
            // The share target receives the link URL-encoded inside its own URL, hence Uri.encode
            // on the expected part.
            assertTrue(nextUrl().contains(Uri.encode("/project/$slug?ref=$code")))
            assertEquals("Thanks for sharing! +1 point (WhatsApp).", ShadowToast.getTextOfLatestToast())
            assertEquals(1, Session.user!!.points)
            // On the server, the project's share counter rose with the same tap.
            assertEquals(1, standIn.get("/projects/$slug").getJSONObject("project").getInt("shares"))
            // The bottom bar's Share: Copy link.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Profile")
            click("Share")
            click("Copy link")
            compose.waitForText("Thanks for sharing! +1 point (copied link).")
            // The bottom bar's link is the site root with the code, unlike the project link above;
            // each share adds one point, two so far.
            assertEquals("${standIn.server.url}/?ref=$code", clip())
            assertEquals(2, Session.user!!.points)
        }
    }

    @Test fun join() {
        launch().use {
            compose.waitForText("Home")
            compose.onNodeWithContentDescription("More").performClick()
            scrollClick("Invite with QR")
            compose.waitForText("Join with a QR code")
            compose.onNodeWithContentDescription("QR code").assertExists()
            scrollClick("Copy link")
            // When logged out, the copied invite link is the plain register page with no code.
            assertEquals("${standIn.server.url}/register", clip())
            val user = standIn.signUp().getJSONObject("user")
            // signUp stores the session while the screen is open, and the screen switches to the
            // user's own QR and code without a relaunch.
            compose.waitForText("Your invite QR code")
            compose.waitForText("Invite code: " + user.getString("referral_code"))
            scrollClick("Copy link")
            assertEquals(user.getString("qr_link"), clip())
            scrollClick("Share")
            click("Telegram")
            compose.waitForText("Thanks for sharing! +1 point (Telegram).")
            assertTrue(nextUrl().contains(Uri.encode(user.getString("qr_link"))))
        }
    }

    @Test fun sessionExpiry() {
        standIn.signUp()
        launch().use {
            compose.waitForText("Profile")
            standIn.post("/auth/logout")   // the token ends on the server; the app still holds it
            click("Profile")
            // The next authenticated request gets a 401 from the server, after which Session.user
            // is cleared.
            waitFor("logout on 401") { Session.user == null }
            compose.waitForText("Login")
            click("Login")
            compose.waitForText("Welcome back")
        }
    }
}
