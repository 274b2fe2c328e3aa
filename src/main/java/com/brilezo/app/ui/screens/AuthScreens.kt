/*
 * Builds the login, sign-up and forgot-password screens in Jetpack Compose, each framed by the
 * shared AuthLayout. Every screen keeps its inputs in remembered MutableState holders and reads
 * them through delegated vars, so the UI and the submit helper work on the same holders. A tap
 * sets the loading flag, then launches loginSubmit, registerSubmit or forgotSubmit in a scope from
 * rememberCoroutineScope, handing over the holders themselves rather than copies of their values.
 * Only the sign-up screen checks input locally before its helper is called.
 */
package com.brilezo.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.R
import com.brilezo.app.data.Session
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.toast
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

/**
 * Shared frame for the three screens: a top bar, then the logo, title and subtitle, then the
 * caller's content. The content lambda runs in the inner Column's ColumnScope, so its children
 * stack vertically, are centred horizontally and scroll together with the header.
 */
@Composable
private fun AuthLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    val nav = localNav.current
    Column(Modifier.fillMaxSize()) {
        // previousBackStackEntry is null when this screen is the first destination on the stack,
        // so onBack becomes null there; otherwise the back action pops one entry.
        TopBar("", onBack = if (nav.previousBackStackEntry != null)
            ({ nav.popBackStack() }) else null)
        // verticalScroll lets the long sign-up form go past the screen height, and the padding
        // sits inside the scrolling area so the content keeps its 22dp side margins.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.ic_logo), null,
                Modifier.size(64.dp))
            Spacer(Modifier.height(10.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(subtitle, Modifier.padding(top = 4.dp, bottom = 18.dp),
                color = C.muted, fontSize = 13.sp)
            content()
            // Leaves space under the last control when the column is scrolled to its end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Each field has a named holder, which is passed to loginSubmit, and a delegated var over that
 * same holder, which the UI uses. Because both refer to one object, a write through either is seen
 * by the other and triggers recomposition.
 */
@Composable
fun LoginScreen() {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val emailState = remember { mutableStateOf("") }
    val passState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var email by emailState
    var pass by passState
    var loading by loadingState
    var err by errState

    // There is no local check here, so empty fields reach loginSubmit unchanged. Nothing in this
    // function sets loading back to false; only loginSubmit, which receives loadingState, can
    // reset it.
    fun doLogin() {
        // The error is cleared before the request so an old message does not linger under a new
        // attempt. loginSubmit stores token and user and goes to admin or profile, or shows the
        // server's error; the password is sent as typed.
        loading = true; err = null
        scope.launch {
            loginSubmit(emailState, passState, ctx, nav, errState, loadingState)
        }
    }

    AuthLayout(tr("Welcome back", "Bentornato"),
        tr("Log in to see your points, projects and tickets.",
            "Accedi per vedere punti, progetti e ticket.")) {
        Field(email, { email = it }, "Email",
            keyboardType = KeyboardType.Email)
        Field(pass, { pass = it }, "Password", password = true)
        // The error note is shown between the password field and the button only while err is
        // non-null.
        err?.let { InfoNote(it, C.red, Icons.Filled.ErrorOutline) }
        GradientButton(tr("Login", "Accedi"), Icons.Filled.Login,
            Modifier.fillMaxWidth(), loading = loading) { doLogin() }
        TextButton(onClick = { go(nav, "forgot") }) {
            Text(tr("Forgot password?", "Password dimenticata?"),
                fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(tr("Don't have an account?", "Non hai un account?"),
            color = C.muted)
        OutlineButton(tr("Sign up free", "Iscriviti gratis"),
            Icons.Filled.PersonAdd, Modifier.fillMaxWidth()) {
            go(nav, "register")
        }
    }
}

/**
 * Session.config is read again on every recomposition. Session.pendingRef is read only once, when
 * refState is first remembered, so a value set after the screen appears does not reach the field.
 */
@Composable
fun RegisterScreen() {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cfg = Session.config
    val nameState = remember { mutableStateOf("") }
    val emailState = remember { mutableStateOf("") }
    val passState = remember { mutableStateOf("") }
    val passConfirmState = remember { mutableStateOf("") }
    val refState = remember { mutableStateOf(Session.pendingRef) }
    val termsState = remember { mutableStateOf(false) }
    val newsState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val errState = remember { mutableStateOf<String?>(null) }
    var name by nameState
    var email by emailState
    var pass by passState
    var passConfirm by passConfirmState
    var ref by refState
    var terms by termsState
    var news by newsState
    var loading by loadingState
    var err by errState

    fun register() {
        loading = true; err = null
        scope.launch {
            err = when {
                name.trim().length < 2 -> tr("Enter your full name.", "Inserisci nome e cognome.")
                !Regex("^\\S+@\\S+\\.\\S+$").matches(email.trim()) ->
                    tr("Invalid email address.", "Email non valida.")
                pass.length < 8 -> tr("Password too short (min 8).",
                    "Password troppo corta (min 8).")
                pass != passConfirm -> tr("Passwords don't match.",
                    "Le password non coincidono.")
                !terms -> tr("Accept the terms to continue.",
                    "Accetta i termini per continuare.")
                else -> null
            }
            // registerSubmit is skipped on a local error, so the loading flag has to be cleared
            // here or the button would stay in its loading state.
            if (err != null) {
                loading = false
                return@launch
            }
            // The invite code is trimmed, so a blank field is sent as an empty string. On success
            // registerSubmit logs the user in and opens the profile; otherwise the server's error
            // shows under the fields.
            registerSubmit(nameState, emailState, passState, passConfirmState, refState, termsState,
                newsState, ctx, nav, errState, loadingState)
        }
    }

    AuthLayout(tr("Sign up free", "Iscriviti gratis"),
        tr("Join BrileZo, it is free forever", "Entra in BrileZo, è gratis per sempre")) {

        // Benefits of signing up
        Panel {
            // The list is rebuilt on each recomposition, and the point counts come from
            // cfg.referralPts and cfg.threshold.
            val benefits = listOf(
                tr("Download apps, games, software and demo templates from GitHub",
                    "Scarica app, giochi, software e template demo da GitHub"),
                tr("Share your school and personal projects",
                    "Condividi i tuoi progetti scolastici e personali"),
                tr("Earn points for every person who opens your link and ${cfg.referralPts} for every friend who joins",
                    "Guadagna punti per ogni persona che apre il tuo link e ${cfg.referralPts} per ogni amico che si iscrive"),
                tr("With ${cfg.threshold} points request a free software made for you",
                    "Con ${cfg.threshold} punti richiedi un software gratuito fatto per te"),
                tr("Software and hardware support via ticket",
                    "Assistenza software e hardware tramite ticket")
            )
            benefits.forEach {
                Row(Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp),
                        tint = C.green)
                    Spacer(Modifier.width(8.dp))
                    Text(it, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // The note reads the ref state, so it appears or disappears as the user edits the invite
        // field. A value made only of spaces counts as blank and hides it.
        if (ref.isNotBlank()) {
            InfoNote(tr("You were invited with code $ref",
                "Sei stato invitato con il codice $ref"),
                C.green, Icons.Filled.CardGiftcard)
        }

        Field(name, { name = it }, tr("Name and surname", "Nome e cognome"))
        Field(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        Field(pass, { pass = it }, tr("Password (min 8 characters)",
            "Password (min 8 caratteri)"), password = true)
        Field(passConfirm, { passConfirm = it }, tr("Confirm password", "Conferma password"),
            password = true)
        // Each edit is uppercased before it is stored, so typing "ab12" stores "AB12". A prefilled
        // pendingRef is kept as given until the user edits the field.
        Field(ref, { ref = it.uppercase() },
            tr("Invite code (optional)", "Codice invito (facoltativo)"))

        // This checkbox is what the !terms check in register reads. The Terms and Privacy buttons
        // below only open cfg.termsUrl and cfg.privacyUrl and do not change it.
        CheckRow(terms, { terms = it },
            tr("I accept the terms of use and the privacy policy",
                "Accetto i termini d'uso e l'informativa privacy"))
        Row(horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            TextButton(onClick = { openUrl(ctx, cfg.termsUrl) }) {
                Text(tr("Terms", "Termini"), Modifier.padding(0.dp), fontSize = 12.sp)
            }
            TextButton(onClick = { openUrl(ctx, cfg.privacyUrl) }) {
                Text(tr("Privacy", "Privacy"), fontSize = 12.sp)
            }
        }
        // The news opt-in is never validated and is passed on as newsState.
        CheckRow(news, { news = it },
            tr("I want news about new free projects",
                "Voglio novità sui nuovi progetti gratuiti"))

        // Shown only while err is non-null, whether the text came from a local check or from
        // registerSubmit.
        err?.let { InfoNote(it, C.red, Icons.Filled.ErrorOutline) }
        GradientButton(tr("Create free account", "Crea account gratuito"),
            Icons.Filled.PersonAdd, Modifier.fillMaxWidth(), loading = loading) {
            register()
        }
        // Passes the route "login" to go, the same way the login screen passes "forgot" and
        // "register".
        TextButton(onClick = { go(nav, "login") }) {
            Text(tr("Already have an account? Login",
                "Hai già un account? Accedi"))
        }
    }
}

/**
 * The email is not checked locally and goes to forgotSubmit exactly as typed.
 */
@Composable
fun ForgotScreen() {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val emailState = remember { mutableStateOf("") }
    // This flag also serves as the button's loading state. forgotSubmit resets it after either
    // outcome; on success it goes back to login.
    val sentState = remember { mutableStateOf(false) }
    var email by emailState
    var sent by sentState
    AuthLayout(tr("Forgot password", "Password dimenticata"),
        tr("We will send you a link to choose a new password.",
            "Ti invieremo un link per scegliere una nuova password.")) {
        Field(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        GradientButton(tr("Send link", "Invia link"), Icons.Filled.Send,
            Modifier.fillMaxWidth(), loading = sent) {
            // The flag is set before the launch so the button shows its loading state from the tap
            // onward. Nothing here clears it, so only forgotSubmit, which receives sentState, can
            // reset it.
            sent = true
            scope.launch {
                // The server's message is shown, then the screen goes back.
                forgotSubmit(emailState, ctx, nav, sentState)
            }
        }
    }
}
