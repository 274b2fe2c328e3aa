package com.brilezo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session
import com.brilezo.stub.StandIn
import com.brilezo.stub.StandInSettings
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** A fresh stand-in server for each test, the app pointed at it, and a clean session in English. */
class StandInRule(private val settings: StandInSettings = StandInSettings()) : ExternalResource() {
    lateinit var server: StandIn
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StandIn(settings).start()
        Api.siteUrl = server.url
        Session.logoutLocal(context)
        Session.setLang(context, "en")
        Session.pendingRef = ""
        DeepLink.route = null
    }

    override fun after() {
        Session.logoutLocal(context)
        // Runs the snapshot notice this logout posts now: Robolectric drops queued main-looper work between tests,
        // which would leave Compose's global snapshot notices stuck for the next test (it then never gets idle).
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        server.stop()
    }

    /** Signs up through the API as the app does and stores the session, as a restart would find it. */
    fun signUp(name: String = "Ada", email: String = "ada@example.test", password: String = "password-1", ref: String = ""): JSONObject =
        logIn(post("/auth/register", mapOf("name" to name, "email" to email, "password" to password,
            "password_confirm" to password, "ref" to ref, "terms" to "1", "newsletter" to "", "device" to "test")))

    fun logInAdmin(): JSONObject = logIn(post("/auth/login", mapOf(
        "email" to server.settings.adminEmail, "password" to server.settings.adminPassword, "device" to "test")))

    private fun logIn(json: JSONObject): JSONObject {
        Session.loggedIn(context, json.getString("token"), json.getJSONObject("user"))
        return json
    }

    /** A POST through the app's own Api; fails the test on an error answer. */
    fun post(path: String, fields: Map<String, String> = emptyMap()): JSONObject = runBlocking {
        val r = Api.post(path, fields)
        check(r.ok) { "POST $path: ${r.error}" }
        r.json
    }

    fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject = runBlocking {
        val r = Api.get(path, query)
        check(r.ok) { "GET $path: ${r.error}" }
        r.json
    }
}

/** MainActivity under test; effects resume on the main thread, as they do on a device. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Opens [route] the way a site link does, through DeepLink and AppRoot. */
fun ComposeTestRule.open(route: String) {
    runOnIdle { DeepLink.route = route }
    waitForIdle()
}

/** Every text on screen, in order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

/** Waits, advancing the main looper, until [text] shows somewhere on screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > end) throw AssertionError("'$text' not shown:\n" + onRoot().printToString())
        waitForIdle()
        Thread.sleep(20)
    }
}
