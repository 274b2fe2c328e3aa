package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.Mono
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.SubText
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.localShare
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Donate screen: configured donation methods, then other free ways to help.
@Composable
fun DonateScreen() {
    val nav = localNav.current
    val context = LocalContext.current
    val share = localShare.current
    val d = Session.config.donate

    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Support BrileZo", "Sostieni BrileZo")) { nav.popBackStack() }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.VolunteerActivism, null, Modifier.size(56.dp), tint = C.pink)
            Text(
                tr("BrileZo is and will remain free for everyone. Donations cover hosting, domain and the time to create new free software. Even a coffee makes a difference!",
                    "BrileZo \u00e8 e rester\u00e0 gratuito per tutti. Le donazioni coprono hosting, dominio e il tempo per creare nuovo software gratuito. Anche un caff\u00e8 fa la differenza!"),
                modifier = Modifier.padding(vertical = 12.dp), color = C.muted
            )

            // Each method appears only when its key is present. The order of these blocks sets the
            // order of the buttons on screen.
            d["paypal_url"]?.let { url ->
                GradientButton(tr("Donate with PayPal", "Dona con PayPal"), Icons.Default.Payments,
                    Modifier.fillMaxWidth()) { openUrl(context, url) }
                // The 10dp gap follows each button it belongs to, so a missing method leaves no
                // empty space.
                Spacer(Modifier.height(10.dp))
            }
            d["kofi_url"]?.let { url ->
                OutlineButton("Ko-fi", Icons.Default.Coffee, Modifier.fillMaxWidth()) { openUrl(context, url) }
                Spacer(Modifier.height(10.dp))
            }
            d["buymeacoffee_url"]?.let { url ->
                OutlineButton("Buy Me a Coffee", Icons.Default.Coffee, Modifier.fillMaxWidth()) { openUrl(context, url) }
                Spacer(Modifier.height(10.dp))
            }
            // Unlike the buttons above, the bank panel is followed by no spacer.
            d["iban"]?.let { iban ->
                Panel {
                    Text(tr("Domestic bank transfer", "Bonifico bancario"), color = C.text)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the IBAN all the width the copy button does not use, so
                        // a long IBAN cannot push the button off screen.
                        Mono(iban, modifier = Modifier.weight(1f))
                        IconButton(onClick = { clip(context, iban) }) {
                            Icon(Icons.Default.ContentCopy, tr("Copy", "Copia"), tint = C.primary)
                        }
                    }
                    // The payee line appears only inside the IBAN panel, so an "iban_payee" entry
                    // without "iban" is never shown.
                    d["iban_payee"]?.let { SubText(it) }
                }
            }

            // This checks the whole map, not just the keys shown above. Any entry, even one that
            // renders nothing here, hides this note.
            if (d.isEmpty()) {
                InfoNote(tr("Donation methods will be available soon.", "I metodi di donazione saranno disponibili a breve."))
            }

            SectionTitle(tr("Other free ways to help", "Altri modi gratuiti per aiutare"))
            MenuRow(Icons.Default.Share, tr("Tell your friends about BrileZo", "Parla di BrileZo ai tuoi amici")) {
                // The product name is prepended outside the translated part, so it stays the same
                // in both languages.
                share(ShareTarget(
                    text = "BrileZo " + tr("empowers every class to create AI projects for free. Check it out!", "permette a ogni classe di creare progetti IA gratis. Provalo!"),
                    link = "https://app.example"))
            }
            // The like and sponsor rows navigate within the app, while the share row hands off to
            // the share handler.
            MenuRow(Icons.Default.Favorite, tr("Leave a like on the projects you enjoy", "Lascia un mi piace ai progetti che ti piacciono"), C.pink) { nav.navigate(Routes.LIBRARY) }
            MenuRow(Icons.Default.Campaign, tr("Your company can become a sponsor", "La tua azienda pu\u00f2 diventare sponsor")) { nav.navigate(Routes.CONTACTS) }
        }
    }
}
