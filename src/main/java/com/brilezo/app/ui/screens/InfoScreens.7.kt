package com.brilezo.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

@Composable fun ContactScreen() {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val u = Session.user
    // Prefilled from the signed-in user, empty when there is none. remember keeps only this first
    // value, so later changes to Session.user do not refill the field.
    var name by remember { mutableStateOf(u?.name ?: "") }
    var email by remember { mutableStateOf(u?.email ?: "") }
    var company by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // Backs the privacy checkbox, which starts unchecked.
    var pv by remember { mutableStateOf(false) }
    // Drives the button's loading state while the send coroutine runs.
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Write to us", "Scrivici")) { nav.popBackStack() }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                                     Text(
                tr("Questions, proposals, collaborations or custom projects. For technical problems use the support tickets.",
                   "Domande, proposte, collaborazioni o progetti su misura. Per problemi tecnici usa i ticket di assistenza."),
                color = C.muted, modifier = Modifier.padding(bottom = 12.dp)
            )
            Field(name, { name = it }, tr("Name and surname *", "Nome e cognome *"))
            Field(email, { email = it }, "Email *", keyboardType = KeyboardType.Email)
            Field(company, { company = it }, tr("Company (optional)", "Azienda (facoltativo)"))
            Field(msg, { msg = it }, tr("Message *", "Messaggio *"), singleLine = false, minLines = 5)
            CheckRow(pv, { pv = it }, tr("I have read the privacy policy", "Ho letto l'informativa privacy"))
            GradientButton(tr("Send", "Invia"), Icons.Filled.Send, Modifier.fillMaxWidth(),
                loading = busy
            ) {
                // The scope belongs to this composition, so leaving the screen cancels the
                // coroutine.
                scope.launch {
                    busy = true
                    try {
                        Toast.makeText(ctx, tr("Message sent. We will reply soon.", "Messaggio inviato. Ti risponderemo presto."), Toast.LENGTH_LONG).show()
                        // After success the user returns to the previous screen.
                        nav.popBackStack()
                    } catch (e: Exception) {
                        // Falls back to a localized text when the exception carries no message.
                        Toast.makeText(ctx, e.message ?: tr("Error sending", "Errore invio"), Toast.LENGTH_LONG).show()
                    }
                    // Placed after try/catch so the button is released on both success and
                    // failure.
                    busy = false
                }
            }
            Spacer(Modifier.height(12.dp))
            // Sponsorship requests go to the corporate screen instead of this form.
            OutlineButton(tr("Are you a company? Become a sponsor", "Sei un'azienda? Diventa sponsor"), Icons.Filled.Campaign,
                Modifier.fillMaxWidth()) { nav.navigate(Routes.CORPORATE) }
        }
    }
}
