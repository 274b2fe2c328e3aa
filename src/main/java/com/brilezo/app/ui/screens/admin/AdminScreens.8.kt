package com.brilezo.app.ui.screens.admin

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brilezo.app.data.Api
import com.brilezo.app.data.Sponsor
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.util.toast
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

@Composable
fun AdminSponsorFormScreen(sponsorId: Int) {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // form state
    val f = remember { mutableStateMapOf(
        "sponsor_type" to "company", "tier" to "supporter", "placement" to "home",
        "sort" to "0") }
    // New sponsors start active. For existing ones this is overwritten once the fetch succeeds.
    val active = remember { mutableStateOf(true) }
    val logoUri = remember { mutableStateOf<Uri?>(null) }
    val bannerUri = remember { mutableStateOf<Uri?>(null) }
    val existing = remember { mutableStateOf<Sponsor?>(null) }

    // The picker returns null when cancelled. That clears any earlier pick, so the preview falls
    // back to the stored logo.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { logoUri.value = it }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { bannerUri.value = it }

    // Keyed on `sponsorId`, so the form reloads if the id changes. 0 means a new sponsor and
    // nothing is fetched. If the fetch returns null, the defaults stay and `existing` remains
    // null.
    LaunchedEffect(sponsorId) {
        if (sponsorId != 0) {
            val s = Api.adminSponsor(sponsorId)
            if (s != null) {
                existing.value = s
                f.putAll(mapOf(
                    "name" to s.name, "url" to s.url, "tagline" to s.tagline,
                    "sponsor_type" to s.sponsorType, "tier" to s.tier, "placement" to s.placement,
                    "starts_on" to s.startsOn, "ends_on" to s.endsOn, "sort" to s.sort.toString(),
                ))
                active.value = s.isActive
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // For an existing sponsor the title is empty until the fetch fills in the name.
        TopBar(if (sponsorId == 0) tr("New sponsor", "Nuovo sponsor") else (f["name"] ?: ""),
            onBack = { nav.popBackStack() }) {
            // The context is read here in composable scope because the `onClick` lambda below
            // cannot read composition locals.
            val context = LocalContext.current
            // Delete is offered only when editing an existing sponsor, never for id 0.
            if (sponsorId != 0) TextButton(onClick = {
                scope.launch { if (Api.deleteSponsor(sponsorId)) {
                    toast(context, tr("Sponsor deleted", "Sponsor eliminato")); nav.popBackStack() }
                    else toast(context, tr("Delete failed", "Eliminazione non riuscita")) }
            }) { Text(tr("Delete", "Elimina"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {

            Field(f["name"] ?: "", { f["name"] = it }, tr("Name *", "Nome *"))
            Field(f["url"] ?: "", { f["url"] = it }, tr("Sponsor website", "Sito dello sponsor"), keyboardType = KeyboardType.Uri)
            Field(f["tagline"] ?: "", { f["tagline"] = it }, tr("Tagline", "Slogan"))

            Dropdown(tr("Type", "Tipo"), listOf("company" to tr("Company", "Azienda"), "private" to tr("Private", "Privato"),
                "association" to tr("Association / School", "Associazione / Scuola"), "other" to tr("Other", "Altro")),
                f["sponsor_type"]!!, { f["sponsor_type"] = it })
            Dropdown(tr("Tier", "Livello"), listOf("gold" to "Gold", "silver" to "Silver", "bronze" to "Bronze", "supporter" to "Supporter"),
                f["tier"]!!, { f["tier"] = it })
            Dropdown(tr("Placement", "Posizione"), listOf("home" to tr("Home page strip", "Fascia home"),
                "sidebar" to tr("Project pages banner", "Banner pagine progetto"), "both" to tr("Both", "Entrambe")),
                f["placement"]!!, { f["placement"] = it })

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Field(f["starts_on"] ?: "", { f["starts_on"] = it }, tr("From (YYYY-MM-DD)", "Dal (AAAA-MM-GG)"), modifier = Modifier.weight(1f))
                Field(f["ends_on"] ?: "", { f["ends_on"] = it }, tr("To (YYYY-MM-DD)", "Al (AAAA-MM-GG)"), modifier = Modifier.weight(1f))
            }
            // A missing sort key shows as "0", matching the seeded default.
            Field(f["sort"] ?: "0", { f["sort"] = it }, tr("Order", "Ordine"), keyboardType = KeyboardType.Number)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlineButton(tr("Logo", "Logo"), Icons.Default.Image, Modifier.weight(1f)) { logoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                OutlineButton(tr("Banner", "Banner"), Icons.Default.Image, Modifier.weight(1f)) { bannerPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            }
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                (logoUri.value ?: existing.value?.logoUrl)?.let {
                    AsyncImage(it, null, modifier = Modifier.size(80.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
                }
                (bannerUri.value ?: existing.value?.bannerUrl)?.let {
                    AsyncImage(it, null, modifier = Modifier.height(80.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
                }
            }
            CheckRow(active.value, { active.value = it }, tr("Active", "Attivo"))

            GradientButton(tr("Save sponsor", "Salva sponsor"), Icons.Default.Check,
                modifier = Modifier.fillMaxWidth()) {
                scope.launch {
                    // `toMap()` passes a copy, so edits made while the save is in flight don't
                    // change what is sent. A null Uri means no new image is picked.
                    val ok = Api.saveSponsor(ctx, sponsorId, f.toMap(), active.value, logoUri.value, bannerUri.value)
                    if (ok) { toast(ctx, tr("Saved", "Salvato")); nav.popBackStack() }
                    else toast(ctx, tr("Save failed (missing name?)", "Salvataggio non riuscito (nome mancante?)"))
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
