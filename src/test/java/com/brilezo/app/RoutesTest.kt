/*
 * Walks every route string through the Compose rule, opening each one as a deep link and waiting
 * for a text that only that screen shows. Setup first uses the StandInRule API helpers to create a
 * published project, a user with a ticket, a points gift and a reward request, so the detail
 * routes get real ids. Routes are checked in three session states: as that user, logged out, then
 * as admin. The admin route shows different content depending on who is logged in.
 */
package com.brilezo.app

import androidx.test.core.app.ApplicationProvider
import com.brilezo.app.data.Session
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every route AppRoot declares opens from MainActivity and shows its own screen. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    private val standIn = StandInRule()
    private val compose = appRule()

    /**
     * The StandIn rule is the outer link, so its server and session reset happen before the
     * activity starts, and its teardown runs only after the activity has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Sets DeepLink.route, then polls until the text appears; waitForText fails after ten seconds
     * and dumps the semantics tree.
     */
    private fun expect(route: String, text: String) {
        compose.open(route)
        compose.waitForText(text)
    }

    @Test
    fun everyRouteOpens() {
        compose.waitForText("Home")
        val admin = standIn.logInAdmin()
        val project = standIn.post("/admin/projects", mapOf("title" to "Route Atlas", "short_desc" to "Maps",
            "github_url" to "https://github.com/example/atlas", "category" to "app", "status" to "published"))
        val user = standIn.signUp()
        val userId = user.getJSONObject("user").getInt("id")
        val ticket = standIn.post("/tickets", mapOf("subject" to "Printer jams", "category" to "hardware", "body" to "Every page"))
        val token = user.getString("token")
        // The admin session is needed here only to grant points; the user's session is restored
        // just after, so the routes below render as that user.
        standIn.logInAdmin()
        standIn.post("/admin/users/$userId/points", mapOf("delta" to "100", "note" to "gift"))
        Session.loggedIn(ApplicationProvider.getApplicationContext(), token, user.getJSONObject("user"))
        // Posted as the user after the points gift; its id feeds the admin/reward route checked
        // later.
        val reward = standIn.post("/rewards", mapOf("software_type" to "app", "title" to "Timer app", "description" to "A kitchen timer"))

        expect("home", "Explore projects")
        expect("projects?cat=&template=0&q=", "Route Atlas")
        expect("project/" + project.getJSONObject("project").getString("slug"), "Maps")
        expect("profile", "Your points")
        expect("settings", "Change photo")
        expect("myproject?id=0", "Upload a project")
        expect("rewards", "Free software reward")
        expect("manuals", "Unlock your manual")
        expect("join", "Your invite QR code")
        expect("tickets", "Printer jams")
        expect("ticket_new?project=Atlas", "Send ticket")
        expect("ticket/" + ticket.getInt("id"), "Every page")
        expect("community", "Members")
        expect("sponsor", "Become a sponsor")
        expect("contact", "Write to us")
        expect("donate", "Support BrileZo")
        expect("about", "About the creator")
        expect("more", "All projects")
        // Still the user's session, so the admin route shows the denial text instead of the
        // dashboard.
        expect("admin", "Access denied")

        Session.logoutLocal(ApplicationProvider.getApplicationContext())
        expect("login", "Welcome back")
        expect("register", "Sign up free")
        expect("forgot", "Send link")

        Session.loggedIn(ApplicationProvider.getApplicationContext(), admin.getString("token"), admin.getJSONObject("user"))
        expect("admin", "Visits today")
        expect("admin/project?id=" + project.getJSONObject("project").getInt("id"), "Route Atlas")
        expect("admin/projects", "Pending")
        expect("admin/users", "ada@example.test")
        expect("admin/user/$userId", "Ada")
        expect("admin/rewards", "Timer app")
        expect("admin/reward/" + reward.getJSONObject("request").getInt("id"), "A kitchen timer")
        expect("admin/tickets", "Printer jams")
        expect("admin/ticket/" + ticket.getInt("id"), "Every page")
        expect("admin/messages", "Messages and sponsors")
        expect("admin/sponsors", "Sponsor banners")
        expect("admin/sponsor?id=0", "New sponsor")
    }
}
