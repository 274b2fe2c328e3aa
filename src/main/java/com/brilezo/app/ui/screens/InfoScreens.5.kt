package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.SponsorPackage
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Eyebrow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope

// Form body of the sponsor screen: package cards, contact fields and the send button.
@Composable
fun SponsorFormContent(
    f: SnapshotStateMap<String, String>, scope: CoroutineScope, ctx: Context,
    nav: NavHostController, priv: MutableState<Boolean>, sending: MutableState<Boolean>,
    lists: Pair<List<SponsorPackage>, List<SponsorPackage>>
) {
    // The pair order matters: the first list feeds the sponsor strip and the second the package
    // cards and the package dropdown.
    val (sponsors, sponsorPackages) = lists
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Eyebrow(tr("Sponsors & advertising", "Sponsor e pubblicità"))
        Text(tr("Support a free community and get noticed", "Sostieni una community gratuita e fatti notare"),
            style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 6.dp))
        Text(
            tr(
                "Companies, professionals, private individuals, schools and associations: with a sponsorship you help keep BrileZo free and you reach makers, students and tech enthusiasts.",
                "Aziende, professionisti, privati, scuole e associazioni: con una sponsorizzazione aiutate BrileZo a restare gratuito e raggiungete maker, studenti e appassionati di tecnologia."
            ), color = C.muted
        )

        SectionTitle(tr("Packages", "Pacchetti"), Icons.Default.WorkspacePremium)
        sponsorPackages.forEach { sp ->
            val col = when (sp.key) { "bronze" -> Color(0xFFFDBA74); "silver" -> Color(0xFFE2E8F0); "gold" -> C.amber; else -> Color(0xFFA5B4FC) }
            Panel(
                Modifier.padding(bottom = 10.dp), border = col.copy(alpha = .5f), onClick = { f["package"] = sp.key }
            ) {
                Text(sp.name, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = col)
                Text(sp.desc, color = C.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                sp.perks.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, tint = col, modifier = Modifier.size(14.dp)); Spacer(Modifier.width(6.dp))
                        Text(p, fontSize = 13.sp)
                    }
                }
            }
        }
        Text(tr("Prices on request, tailored to your needs.", "Prezzi su richiesta, su misura per le tue esigenze."), color = C.muted, fontSize = 12.sp)

        // With no sponsors the strip is skipped entirely rather than drawn empty.
        if (sponsors.isNotEmpty()) { SponsorStrip(sponsors) }

        SectionTitle(tr("Contact us", "Contattaci"), Icons.Default.Email)
        Dropdown(
            tr("You are", "Sei"),
            listOf("company" to tr("Company", "Azienda"), "private" to tr("Private individual", "Privato"),
                "association" to tr("Association / School", "Associazione / Scuola"), "other" to tr("Other", "Altro")),
            f["sponsor_type"] ?: "company",
            { f["sponsor_type"] = it }
        )
        Dropdown(
            tr("Package of interest", "Pacchetto di interesse"),
            listOf("custom" to tr("Not sure / custom", "Non so / su misura")) + sponsorPackages.map { it.key to it.name },
            f["package"] ?: "custom",
            { f["package"] = it }
        )
        // Empty strings stand in for unset fields, so the map itself holds only fields the user
        // has touched. The asterisk in a label only marks the field visually.
        Field(f["name"] ?: "", { f["name"] = it }, tr("Name and surname *", "Nome e cognome *"))
        Field(f["company"] ?: "", { f["company"] = it }, tr("Company / organization", "Azienda / organizzazione"))
        Field(f["email"] ?: "", { f["email"] = it }, "Email *", keyboardType = KeyboardType.Email)
        Field(f["phone"] ?: "", { f["phone"] = it }, tr("Phone", "Telefono"), keyboardType = KeyboardType.Phone)
        Field(f["message"] ?: "", { f["message"] = it }, tr("Message *", "Messaggio *"), singleLine = false, minLines = 4)
        CheckRow(priv.value, { priv.value = it },
            tr("I have read the privacy policy", "Ho letto l'informativa privacy"))
        GradientButton(tr("Send request", "Invia richiesta"), Icons.Default.Send, Modifier.fillMaxWidth(), loading = sending.value) {
            // The mutable holders are passed, not their values, so the call sees the current state
            // at tap time.
            sendSponsorRequest(scope, sending, f, priv, ctx, nav)
        }
        Spacer(Modifier.height(30.dp))
    }
}
