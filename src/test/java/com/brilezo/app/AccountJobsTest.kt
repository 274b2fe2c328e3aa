/*
 * Drives the account flows through the app's screens under Robolectric: logging in, registering,
 * asking for a password reset, the profile page, settings and a password change. Each test seeds
 * accounts or data with direct calls on standIn, then steers the screens by their visible text
 * through the helpers type, click, settle and waitFor. Results are checked on screen and in what
 * stays behind: Session.user, Api.token, the brilezo_session preferences, the latest toast, and
 * the server's answer to follow-up requests.
 */
package com.brilezo.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session
import kotlinx.coroutines.runBlocking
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL

/** J7 login, J8 register, J9 forgot password, J10 profile, J11 settings, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val standIn = StandInRule()
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Scrolls the field into view, clears it, then types through a fresh lookup by the same label.
     * onNodeWithText needs exactly one node with that text, so a label that appears twice on
     * screen fails here.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextClearance().also { compose.onNodeWithText(label).performTextInput(text) }

    /**
     * The same single-match rule applies; waitForIdle lets the click's recomposition finish before
     * the next step.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }

    /**
     * Fifteen rounds of idle plus a 20 ms sleep, so at least 300 ms of wall time. This leaves room
     * for work that compose's idle check does not wait for.
     */
    private fun settle() = repeat(15) { compose.waitForIdle(); Thread.sleep(20) }

    /**
     * The condition is checked first, so one that already holds returns at once. Otherwise it
     * polls about every 20 ms, and once 10 s from the call have passed, check throws
     * IllegalStateException with "timed out: " and what.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            compose.waitForIdle(); Thread.sleep(20)
        }
    }

    /**
     * Creates the account directly on standIn, before any screen is touched. The password doubles
     * as password_confirm, terms is "1" and ref defaults to empty; the answer is the JSON whose
     * "user" object later tests read.
     */
    private fun register(name: String, email: String, password: String, ref: String = "") = standIn.post("/auth/register",
        mapOf("name" to name, "email" to email, "password" to password, "password_confirm" to password, "ref" to ref, "terms" to "1"))

    /**
     * Logs in through standIn rather than the UI and reads the user's points from the login
     * answer, so the app's own session stays untouched.
     */
    private fun pointsOf(email: String, password: String) =
        standIn.post("/auth/login", mapOf("email" to email, "password" to password)).getJSONObject("user").getInt("points")

    /**
     * Sends a system back press through the activity's dispatcher, then settles so the navigation
     * can land.
     */
    private fun back() { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; settle() }

    @Test
    fun login() {
        // The password has a leading and a trailing space, which the first attempt below leaves
        // out.
        register("Lea Rossi", "lea@example.test", " pass with spaces ")
        compose.waitForText("Home"); compose.open("login")
        // The email is typed with spaces around it and still matches on the second attempt. So the
        // login form trims the email but sends the password as typed.
        type("Email", " lea@example.test ")
        type("Password", "pass with spaces")
        click("Login")
        // The server's error shows under the fields; nothing is stored.
        compose.waitForText("Wrong email or password.")
        assertNull(Session.user)
        // The password goes as typed, leading and trailing spaces included.
        type("Password", " pass with spaces ")
        click("Login")
        compose.waitForText("Member since")
        assertEquals("Lea Rossi", Session.user?.name)
        // The session is kept in the brilezo_session preferences: the stored token must equal
        // Api.token, and the stored user JSON must contain the email.
        val prefs = standIn.context.getSharedPreferences("brilezo_session", Context.MODE_PRIVATE)
        assertEquals(Api.token, prefs.getString("token", null))
        assertTrue(prefs.getString("user", "")!!.contains("lea@example.test"))
        assertTrue(compose.texts().none { it == "Wrong email or password." })
        // Login left the back stack: Back from the profile lands on home.
        back()
        compose.waitForText("Home")
        // Welcome back is the login screen's heading; forgotPassword also waits for it after
        // returning to login.
        assertTrue(compose.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Member since", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginAsAdminOpensAdmin() {
        compose.waitForText("Home"); compose.open("login")
        // The admin credentials come from standIn's server settings, so this test needs no account
        // of its own.
        type("Email", standIn.server.settings.adminEmail)
        type("Password", standIn.server.settings.adminPassword)
        click("Login")
        // An admin login lands on the admin panel instead of the profile, with a toast that greets
        // the user by name.
        compose.waitForText("Admin panel")
        assertTrue(Session.user!!.isAdmin)
        assertEquals("Welcome back, Admin!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerWithInviteCode() {
        // The inviter's referral_code comes from the register answer. It is typed in lowercase,
        // and the hint still shows it in its original case, so the form matches codes regardless
        // of case.
        val inviter = register("Ivo Bianchi", "ivo@example.test", "inviter-pass").getJSONObject("user").getString("referral_code")
        compose.waitForText("Home"); compose.open("register")
        compose.waitForText("Sign up free")
        type("Name and surname", "Nina Verdi")
        type("Email", "nina@example.test")
        type("Password (min 8 characters)", "nina-pass-1")
        type("Confirm password", "nina-pass-1")
        type("Invite code (optional)", inviter.lowercase())
        compose.waitForText("You were invited with code $inviter")
        // The terms box is ticked by clicking its label text.
        click("I accept the terms of use and the privacy policy")
        click("Create free account")
        compose.waitForText("Member since")
        assertEquals("Nina Verdi", Session.user?.name)
        // The welcome toast names both the new member and the inviter.
        assertEquals("Welcome to BrileZo, Nina Verdi! You joined with Ivo Bianchi's invite.", ShadowToast.getTextOfLatestToast())
        // The inviter earns the referral points that /config states.
        assertEquals(Session.config.referralPts, pointsOf("ivo@example.test", "inviter-pass"))
    }

    @Test
    fun registerLocalChecksSendNothing() {
        compose.waitForText("Home"); compose.open("register")
        compose.waitForText("Sign up free")
        // Each check clicks submit, waits for the local message, then settles so a late server
        // answer would have time to replace it before the assertion.
        fun expect(message: String) {
            click("Create free account")
            compose.waitForText(message)
            settle()
            // Still the local message: no server answer replaced it.
            assertTrue(compose.texts().contains(message))
        }
        // Fields are fixed one at a time in form order, so each submit trips the next check: name,
        // email, password length, match, terms.
        type("Name and surname", " A ")
        expect("Enter your full name.")
        type("Name and surname", "Al Neri")
        // An address without a dot in the domain is rejected locally.
        type("Email", "al@example")
        expect("Invalid email address.")
        type("Email", "al@example.test")
        // Five characters, below the minimum of eight.
        type("Password (min 8 characters)", "short")
        expect("Password too short (min 8).")
        type("Password (min 8 characters)", "long-enough")
        // Two letters are swapped, so the confirmation differs from the password.
        type("Confirm password", "long-enouhg")
        expect("Passwords don't match.")
        type("Confirm password", "long-enough")
        expect("Accept the terms to continue.")
        assertNull(Session.user)
        // No request reached the server: the account does not exist.
        val r = runBlocking { Api.post("/auth/login", mapOf("email" to "al@example.test", "password" to "long-enough")) }
        assertEquals("Wrong email or password.", r.error)
    }

    @Test
    fun forgotPassword() {
        // After the link is sent, the screen returns to login, and the toast repeats the email
        // without saying whether it exists.
        compose.waitForText("Home"); compose.open("login")
        click("Forgot password?")
        compose.waitForText("We will send you a link")
        type("Email", "lost@example.test")
        click("Send link")
        compose.waitForText("Welcome back")
        assertEquals("If lost@example.test is registered, you will receive an email with a link to reset the password.",
            ShadowToast.getTextOfLatestToast())
        assertTrue(compose.onAllNodesWithText("Send link").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun profile() {
        // signUp also sets the app's session, since Session.user is read right after without any
        // login.
        standIn.signUp(name = "Pia Neri", email = "pia@example.test")
        // One share on platform x, listed later as Share: X worth +1.
        standIn.post("/share", mapOf("platform" to "x"))
        standIn.post("/my/projects", mapOf("title" to "Robot arm", "short_desc" to "A small arm", "github_url" to "github.com/pia/arm"))
        val user = Session.user!!
        val oldToken = Api.token!!
        compose.waitForText("Home")
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("Member since")
        val t = compose.texts()
        // The count depends on the single share recorded above.
        assertTrue(t.contains("99 points left to request a free software"))
        assertTrue(t.contains(user.shareLink))
        // The share link ends with ?ref= and the user's own referral code.
        assertTrue(user.shareLink.endsWith("?ref=" + user.referralCode))
        compose.onNodeWithContentDescription("QR code").assertExists()
        click("Copy")
        val cm = standIn.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(user.shareLink, cm.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Robot arm").performScrollTo()
        compose.onNodeWithText("Pending review").assertExists()
        // A new account shows no image use against a 50.0 MB quota, with one decimal.
        compose.onNodeWithText("Image space: 0 B of 50.0 MB used").assertExists()
        compose.onNodeWithText("Share: X").performScrollTo()
        compose.onNodeWithText("+1").assertExists()
        compose.onNodeWithText("My tickets (0 open)").performScrollTo()
        compose.onNodeWithText("Community and leaderboard").assertExists()
        compose.onNodeWithText("Settings").assertExists()
        // Share opens the share sheet on the user's link.
        compose.onNode(hasText("Share") and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
        compose.waitForText("Share and earn points")
        compose.onNodeWithText("Other apps").performClick(); compose.waitForIdle()
        // Other apps starts a chooser; the wrapped intent in EXTRA_INTENT carries the share link
        // in EXTRA_TEXT.
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(user.shareLink))
        Espresso.pressBack()
        waitFor("sheet closed") { compose.onAllNodesWithText("Share and earn points").fetchSemanticsNodes().isEmpty() }
        // Logout ends the session on the server and locally, then shows home.
        click("Logout")
        waitFor("logged out") { Session.user == null }
        assertNull(Api.token)
        assertNull(standIn.context.getSharedPreferences("brilezo_session", Context.MODE_PRIVATE).getString("token", null))
        // Putting the old token back shows that it was invalidated on the server too: /me answers
        // with the session-expired message.
        Api.token = oldToken
        val r = runBlocking { Api.get("/me") }
        assertEquals("Your session has expired: please log in again.", r.error)
        // Clears the token again so no session leaks past the test.
        Api.token = null
    }

    @Test
    fun settings() {
        standIn.signUp(name = "Sara Gialli", email = "sara@example.test")
        compose.waitForText("Home"); compose.open("settings")
        compose.waitForText("Public profile")
        // The category labels come from Session.config, which is reloaded in the current language.
        fun game() = Session.config.categories.first { it.key == "game" }.label
        assertEquals("Game", game())
        // Italian: every text switches at once, and /config is read again in Italian.
        click("Italiano")
        compose.waitForText("Profilo pubblico")
        assertTrue(compose.texts().containsAll(listOf("Impostazioni", "Lingua", "Cambia password", "Salva")))
        assertTrue(compose.texts().none { it in listOf("Settings", "Language", "Public profile", "Save") })
        // Polls because the Italian /config arrives after the texts switch.
        waitFor("Italian config") { game() == "Gioco" }
        click("English")
        compose.waitForText("Public profile")
        // A picked avatar and the profile fields go in one POST /me.
        click("Change photo")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Change photo starts an activity for result; the test takes that request and answers it
        // with a content URI. The shadow content resolver serves a 4x4 PNG at that URI.
        val picked = shadowOf(compose.activity).nextStartedActivityForResult
        val uri = Uri.parse("content://media/picked/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(compose.activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Gives the app time to read the picked image before the fields are edited.
        settle()
        type("Name and surname", "Sara Gialli Rossi")
        type("School / university (optional)", "ITIS Galilei")
        type("Website or portfolio (optional)", "https://sara.example.test")
        type("Bio", "I build robots.")
        // Ticks the newsletter checkbox, which starts unticked as far as this test sees, so the
        // saved user has newsletter set.
        click("I want news about new free projects")
        click("Save")
        // Session.user changes only after the save answer, so the test polls on one saved field.
        waitFor("saved") { Session.user?.school == "ITIS Galilei" }
        val u = Session.user!!
        assertEquals("Sara Gialli Rossi", u.name)
        assertEquals("https://sara.example.test", u.website)
        assertEquals("I build robots.", u.bio)
        assertTrue(u.newsletter)
        assertEquals("Profile saved.", ShadowToast.getTextOfLatestToast())
        // The avatar URL serves bytes, which shows the picked image went up with the same save.
        assertTrue(URL(u.avatarUrl).readBytes().isNotEmpty())
    }

    @Test
    fun changePassword() {
        standIn.signUp(name = "Ugo Blu", email = "ugo@example.test", password = "old-pass-1")
        compose.waitForText("Home"); compose.open("settings")
        compose.waitForText("Public profile")
        type("Current password", "not-my-pass")
        type("New password (min 8)", "new-pass-1")
        click("Update password")
        // Polls because the toast appears only after the server answers.
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() == "The current password is wrong." }
        type("Current password", "old-pass-1")
        click("Update password")
        waitFor("changed") { ShadowToast.getTextOfLatestToast() == "Password changed." }
        // The new password now logs in (a failed answer fails the test).
        standIn.post("/auth/login", mapOf("email" to "ugo@example.test", "password" to "new-pass-1"))
    }
}
