/*
 * Builds the bilingual About screen and keeps small helpers for a contact form. The helpers read
 * or write a Compose MutableState, and the click handlers turn form and screen actions into
 * navigation. AboutScreen takes the nav controller, the Android context and Session.config, then
 * lays out a scrollable column of creator text, skills and two buttons. Submitting the form raises
 * a flag, shows a toast and returns to the home route from a coroutine, then lowers the flag.
 */
package com.brilezo.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brilezo.app.ui.go
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr

/**
 * Each read helper returns the current value. When it is called during composition, Compose tracks
 * the read and recomposes the caller when the value changes.
 */
private fun readSubject(state: MutableState<String>): String = state.value

private fun readEmail(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun readMessage(state: MutableState<String>): String = state.value

private fun readEmailTouched(state: MutableState<Boolean>): Boolean = state.value

private fun setEmailTouched(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFormSubmitted(state: MutableState<Boolean>): Boolean = state.value

private fun setFormSubmitted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The Boolean from popBackStack is ignored, so a press with nothing to pop does nothing.
 */
private fun onBackClick(controller: NavHostController) { controller.popBackStack() }

private fun onSubjectChange(subject: MutableState<String>, value: String) { subject.value = value }

private fun onEmailChange(email: MutableState<String>, value: String) { email.value = value }

private fun onNameChange(name: MutableState<String>, value: String) { name.value = value }

private fun onMessageChange(message: MutableState<String>, value: String) { message.value = value }

/**
 * Delegates to setEmailTouched, so the touched flag is written in one place.
 */
private fun onEmailTouchedChange(emailTouched: MutableState<Boolean>, value: Boolean) { setEmailTouched(emailTouched, value) }

// Marks the form as submitted, then finishes the submission in a coroutine.
private fun onSubmitClick(
    scope: CoroutineScope,
    formSubmitted: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    subject: MutableState<String>,
    message: MutableState<String>,
    category: MutableState<String>,
    context: Context,
    controller: NavHostController,
) {
    // The flag is set before the coroutine is launched, so any UI that reads it sees the submitted
    // state at once.
    setFormSubmitted(formSubmitted, true)
    scope.launch {
        // This message is fixed English text and does not go through tr, unlike the screen's own
        // text.
        Toast.makeText(context, "Form submitted. Thanks for your message!", Toast.LENGTH_SHORT).show()

        // popUpTo("home") with inclusive removes the existing home entry and everything above it
        // before a new home is pushed. For example, the stack home → about → contact becomes just
        // home, and launchSingleTop stops a second home from being stacked on top.
        controller.navigate("home") {
            popUpTo("home") { inclusive = true }
            launchSingleTop = true
        }
        // The flag is cleared after navigation is requested, so a later submission starts from
        // false.
        formSubmitted.value = false
    }
}

private fun onSponsorClick(controller: NavHostController) { controller.go("sponsor") }

@Composable
fun AboutScreen() {
    // The nav controller comes from the localNav composition local, not from a parameter.
    val nav = localNav.current
    val ctx: Context = LocalContext.current
    // The GitHub button opens config.githubProfile, which is read from this snapshot.
    val config = Session.config

    Column(Modifier.fillMaxSize()) {
        // tr picks the English or Italian title. The back action pops one entry from the stack.
        TopBar(tr("About the creator", "Chi sono"), { nav.popBackStack() })
        // rememberScrollState keeps the scroll position across recompositions. The horizontal
        // padding is applied inside the scroll area.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            CreatorBand()
            SectionTitle(tr("Why BrileZo", "Perché BrileZo"))
            Text(
                tr(
                    "I am a full stack developer and I build apps, games, management software and tools using artificial intelligence as a work partner. Every project I create is published here for free, with the code on GitHub, so anyone can download it, study it and make it their own.\n\nBrileZo is a free community: no subscriptions, no paid content. If you are a company or a professional and want a custom project, or want to support the community as a sponsor, write to me!",
                    "Sono uno sviluppatore full stack e realizzo app, giochi, gestionali e strumenti usando l'intelligenza artificiale come compagna di lavoro. Ogni progetto che creo viene pubblicato qui gratuitamente, con il codice su GitHub, così chiunque può scaricarlo, studiarlo e farlo proprio.\n\nBrileZo è una community gratuita: niente abbonamenti, niente contenuti a pagamento. Se sei un'azienda o un professionista e vuoi un progetto su misura, oppure vuoi sostenere la community come sponsor, scrivimi!"
                ),
                color = Color(0xFFCFD6F6), lineHeight = 21.sp
            )

            SectionTitle(tr("Skills", "Competenze"))
            // The entries are joined into one line, for example "Kotlin · Jetpack Compose   •
            // Swift · SwiftUI".
            Text(
                listOf("Kotlin · Jetpack Compose", "Swift · SwiftUI", "PHP · MySQL", "Python · FastAPI",
                    "React · Next.js", "Node.js · NestJS", "Java", "AI · LLM · Ollama", "PWA")
                    .joinToString("   •   "),
                color = Color(0xFFC7D2FE), fontSize = 13.sp
            )

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons use weight(1f), so they split the row width equally after the 8.dp
                // gap.
                OutlineButton(
                    "GitHub", icon = Icons.Default.Code,
                    modifier = Modifier.weight(1f)
                ) { openUrl(ctx, config.githubProfile) }
                // This route goes to the contact screen through the go extension.
                OutlineButton(
                    tr("Contact me", "Contattami"), icon = Icons.Default.Email,
                    modifier = Modifier.weight(1f)
                ) { nav.go("contact") }
            }
            // This trailing space keeps the buttons away from the bottom edge when the column is
            // scrolled to its end.
            Spacer(Modifier.height(30.dp))
        }
    }
}
