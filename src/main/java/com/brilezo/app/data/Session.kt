/*
 * Holds the signed-in user, the API token and the server config as process-wide Compose state.
 * Token, user and language are also mirrored into private shared preferences so they survive
 * restarts. init must run first: it restores language, token and user, and registers a handler so
 * that an unauthorized API response clears the session.
 */
package com.brilezo.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brilezo.app.util.L10n
import org.json.JSONObject

/**
 * Global session: token, user, admin configuration. Kept in preferences.
 * Screens observe this state through Compose.
 */
object Session {
    private const val PREFS = "brilezo_session"

    var user by mutableStateOf<User?>(null); private set
    var config by mutableStateOf(AppConfig()); private set
    /** Lien de parrainage en attente. */
    var pendingRef by mutableStateOf("")

    fun isLogged() = user != null

    fun init(context: Context) {
        val stored = prefs(context)
        stored.getString("lang", null)?.let { L10n.setLang(it) }   // langue sauvegardée
        Api.token = stored.getString("token", null)
        // A stored user that fails to parse is ignored, which leaves user null.
        stored.getString("user", null)?.let { runCatching { user = User.from(JSONObject(it)) } }
        Api.onUnauthorized = { logoutLocal(context) }
    }

    fun setLang(context: Context, lang: String) {
        L10n.setLang(lang)
        prefs(context).edit().putString("lang", lang).apply()
    }

    /**
     * Both the token and the raw user JSON are persisted, so init can later rebuild the same
     * session.
     */
    fun loggedIn(context: Context, token: String, userJson: JSONObject) {
        Api.token = token
        user = User.from(userJson)
        prefs(context).edit().putString("token", token).putString("user", userJson.toString()).apply()
    }

    fun updateUser(context: Context, userJson: JSONObject) {
        user = User.from(userJson)
        prefs(context).edit().putString("user", userJson.toString()).apply()
    }

    /**
     * Changes memory only: the new points are not written to preferences, and nothing happens when
     * no user is set.
     */
    fun updatePoints(points: Int) { user = user?.copy(points = points) }

    fun logoutLocal(context: Context) {
        Api.token = null; user = null
        prefs(context).edit().remove("token").remove("user").apply()
    }

    /** Charge la config depuis l'API. */
    suspend fun refreshConfig() {
        val result = Api.get("/config")
        if (result.ok) config = AppConfig.from(result.json)
    }

    /** Refreshes the profile from the API; null when not logged in or on failure. */
    suspend fun refreshMe(context: Context): JSONObject? {
        // Skips the network call entirely when no token is held.
        if (Api.token == null) return null
        val result = Api.get("/me")
        if (result.ok) result.json.optJSONObject("user")?.let { updateUser(context, it) }
        // Returns the whole response body, not just the user object, so callers can read its other
        // fields.
        return if (result.ok) result.json else null
    }

    /**
     * Uses the application context, so every screen reaches the same preferences file whichever
     * context it passes.
     */
    private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
