package com.brilezo.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.data.Session
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch

/**
 * One screen serves two flows. Only kind == "manual" selects the manual flow; null or any other
 * value selects the software flow. The form fields live in remember, so they survive recomposition
 * and are cleared only after a successful send.
 */
@Composable
fun RewardsScreen(kind: String? = null) {
    val vm: MainVm = viewModel()
    val scope = rememberCoroutineScope()
    val me by vm.me.collectAsState()
    val config by vm.config.collectAsState()
    val navController = LocalNavController.current
    val context = LocalContext.current

    val isManual = kind == "manual"
    var title by remember { mutableStateOf("") }          // topic or title
    var description by remember { mutableStateOf("") }    // description or detail
    var type by remember { mutableStateOf("software") }   // only used by software requests
    var submitting by remember { mutableStateOf(false) }

    // Keyed on isManual, so both loads run on first composition and again whenever the screen
    // switches between the two flows.
    LaunchedEffect(isManual) { vm.loadMe(); vm.loadConfig() }

    Screen(
        if (isManual) tr("Get a manual", "Richiedi un manuale")
        else tr("Claim your software", "Richiedi il tuo software"),
        Icons.Filled.ArrowBack,
        onBack = { navController.navigateUp() }) {
        // Nothing below renders until me is loaded. A null config, by contrast, does not block the
        // screen, because of the fallback on the next line.
        val d = me
            ?: return@Screen Loading(if (isManual) tr("Loading your manuals…", "Carico i tuoi manuali…") else tr("Loading your requests…", "Carico le tue richieste…"))
        // The VAL_DEFAULTS fallback means the socialPointsOn check further down always has a value
        // to read.
        val g = config ?: VAL_DEFAULTS
        // Session.user takes precedence over d.user, so its points win over the points in the
        // loaded payload whenever it is set.
        val points = (Session.user ?: d.user).points
        val threshold = d.threshold
        // Manuals unlock only on d.manualReady; neither points nor the two step rows' done flags
        // feed this. Software needs points >= threshold: 10 points against a threshold of 10
        // unlocks, 9 does not.
        val gate = if (isManual) d.manualReady else points >= threshold

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Intro + the two-step programme (manuals) or the points threshold bar (software).
            if (isManual) {
                Text(
                    tr("Tell me what you need to learn and I will write a clear, step-by-step manual just for you. No points needed: just 1 like and 1 share on social networks.",
                    "Dimmi cosa ti serve imparare e scrivo per te un manuale chiaro, passo passo. Non servono punti: basta 1 mi piace e 1 condivisione sui social."),
                    color = C.muted
                )
                Spacer(Modifier.height(12.dp))
                Panel {
                    SectionTitle(tr("Two quick steps, then request it", "Due passaggi rapidi, poi lo richiedi"), Icons.Filled.Bolt)
                    // This only adds a warning. The steps and the form below are still rendered.
                    if (!SocialConfig.ready) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(bottom = 8.dp)) {
                            Icon(Icons.Filled.Info, null, tint = C.yellow, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(tr("Social links coming soon. You can preview the form below; sending will open as soon as they are set up. Follow and like us meanwhile!", "Presto arrivano i link ai social. Puoi già vedere il modulo qui sotto; l'invio si apre non appena saranno attivi. Nel frattempo seguici e metti mi piace!"),
                                color = C.yellow, fontSize = 12.sp)
                        }
                    }
                    // Both steps pass "youtube" as the platform; only the action ("follow" or
                    // "share") differs.
                    StepRow(
                        1, tr("Follow our social pages", "Segui le nostre pagine social"),
                        socialStatusLabel(d.social.follow),
                        onAction = { onSocial("youtube", "follow") },
                        actionLabel = tr("Follow & confirm", "Segui e conferma"),
                        done = d.social.follow == "approved"
                    )
                    Spacer(Modifier.height(8.dp))
                    // Step 2 counts as done when either share or interact is approved.
                    StepRow(
                        2, tr("Like and share a page", "Metti mi piace e condividi una pagina"),
                        socialStatusLabel(d.social.share),
                        onAction = { onSocial("youtube", "share") },
                        actionLabel = tr("Share & confirm", "Condividi e conferma"),
                        done = d.social.share == "approved" || d.social.interact == "approved"
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(onClick = { vm.loadMe() }) {
                        Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("Refresh status", "Aggiorna stato"))
                    }
                }
            } else {
                Text(
                    tr("Collect $threshold points and request a free software, app, game or website made for you. You choose what you need!",
                    "Raccogli $threshold punti e richiedi un software, un'app, un gioco o un sito fatto per te. Scegli tu cosa ti serve!"),
                    color = C.muted
                )
                Spacer(Modifier.height(12.dp))
                Panel {
                    SectionTitle(tr("Your progress", "I tuoi progressi"), Icons.Filled.TrendingUp)
                    NumRow(points, threshold, Icons.Filled.CardGiftcard)
                    // The ratio is clamped, so surplus points show a full bar and negative points
                    // an empty one. For example, 15 points against 10 gives 1.5, drawn as 1.0.
                    Gauge(progress = (points.toFloat() / threshold).coerceIn(0f, 1f))
                    Spacer(Modifier.height(8.dp))
                    Text(tr("Ways to earn: like +1 · share +3 · referral +5", "Come guadagnare: mi piace +1 · condivisione +3 · referral +5"), color = C.mutedDim, fontSize = 12.sp)
                    if (!g.socialPointsOn) Text(tr("Social earning is currently paused: points earned only through voted fixes and referrals right now.", "Il punteggio dei social è momentaneamente sospeso: i punti arrivano solo da correzioni votate e referral in questo momento."), color = C.yellow, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { vm.loadMe() }) {
                        Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(tr("Refresh points", "Aggiorna punti"))
                    }
                }
            }

            if (isManual) {
                SectionTitle(tr("What can I ask for?", "Cosa posso chiedere?"), Icons.Filled.MenuBook)
                Text(
                    tr("User guides for programs and apps · Excel, Word and email tutorials · ChatGPT and AI at work · PC, printer and Wi-Fi setup · smartphone instructions · manuals for your school project. Delivered as PDF or web page.",
                    "Guide all'uso di programmi e app · tutorial per Excel, Word e posta · ChatGPT e AI al lavoro · configurare PC, stampante e Wi-Fi · istruzioni per lo smartphone · manuali per il tuo progetto scolastico. Consegnati in PDF o come pagina web."),
                    color = C.muted, fontSize = 13.sp
                )
                SectionTitle(tr("Request your manual", "Richiedi il tuo manuale"), Icons.Filled.Send)
                // The fields stay visible and editable here. Only the submit button, through
                // enabled = gate, is blocked, and this note explains why.
                if (!gate) {
                    InfoNote(tr("Complete the two steps above to unlock the form.", "Completa i due passaggi qui sopra per sbloccare il modulo."))
                }
            } else {
                SectionTitle(tr("Request your software", "Richiedi il tuo software"), Icons.Filled.CardGiftcard)
                InfoNote(tr("Need a guide instead? Manuals need no points: just 1 like and 1 share.",
                "Ti serve una guida? I manuali non usano punti: basta 1 mi piace e 1 condivisione."),
                textColor = C.cyan, icon = Icons.Filled.MenuBook)
                // Opens the manual variant of this screen.
                TextButton(onClick = {
                    navController.navigate("rewards?kind=manual")
                }) { }
                if (!gate) {
                    // This runs only when gate is false, that is when points < threshold, so need
                    // is always at least 1. For example, threshold 10 and 7 points gives 3.
                    val need = threshold - points
                    InfoNote(tr("You need $need more points to send a request. Keep sharing!", "Ti servono altri $need punti per inviare una richiesta. Continua a condividere!"))
                }
            }

            // Category picks exactly what kind of software the user wants.
            if (!isManual) {
                val catLbl = tr("What do you need?", "Di cosa hai bisogno?")
                // type starts as "software", the first key in this list, and is reset to it after
                // every successful send.
                val cats = listOf("software" to "Software", "app" to "App",
                    "game" to tr("Game", "Gioco"), "web" to tr("Website", "Sito web"),
                    "ai" to tr("AI tool", "Strumento AI"), "other" to tr("Other", "Altro"))
                Dropdown(catLbl, cats, type, { type = it })
            }

            Field(title, { title = it }, if (isManual) tr("Topic (e.g. Pivot tables in Excel for beginners)", "Argomento (es. Tabelle pivot in Excel per principianti)")
                  else tr("Title (e.g. App to manage my football team)", "Titolo (es. App per gestire la mia squadra di calcio)"))
            Field(description, { description = it }, if (isManual) tr("What do you want to learn? Your level, program or device...", "Cosa vuoi imparare? Il tuo livello, programma o dispositivo...")
                  else tr("Describe what it should do", "Descrivi cosa deve fare"), singleLine = false, minLines = 5)
            // The cost and refund wording applies to software only. The manual flow shows no
            // points cost.
            if (!isManual) Text(tr("Sending the request uses $threshold points. If it is rejected, the points are refunded.",
                "L'invio usa $threshold punti. Se la richiesta viene rifiutata, i punti vengono restituiti."),
                color = C.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            val submit = if (isManual) tr("Request the manual", "Richiedi il manuale") else tr("Send request", "Invia richiesta")
            GradientButton(submit, Icons.Filled.Send, modifier = Modifier.fillMaxWidth(),
                enabled = gate, loading = submitting) {
                // Set before the coroutine starts, so the button shows its loading state for the
                // whole request.
                submitting = true
                scope.launch {
                    // Any exception thrown by the request ends up in onFailure and is shown as a
                    // toast instead of propagating.
                    runCatching {
                        if (isManual) ai.manualRequest(ManualBody(title, description))
                        else ai.rewardRequest(RewardRequest(title, description, type))
                    }.onSuccess { r ->
                        title = ""; description = ""; type = "software"
                        // Reloading me picks up the new request for the list below, and for
                        // software the points change.
                        vm.loadMe()
                        Toast.makeText(context, if (isManual) tr("Manual requested! I will write it and send it to you once approved.", "Manuale richiesto! Lo scrivo e te lo invio una volta approvato.") else tr("Request submitted {id}. You can check its status below.", "Richiesta inviata {id}. Puoi controllarne l'esito più sotto."), Toast.LENGTH_LONG).show()
                    }.onFailure {
                        Toast.makeText(context, ApiClient.message(it), Toast.LENGTH_LONG).show()
                    }
                    // This runs after either outcome, since both branches are handled inside
                    // runCatching, so the loading state is always cleared.
                    submitting = false
                }
            }

            // The list shows only requests of the current flow. When it is empty, the whole
            // section, title included, is omitted.
            val mine = d.requests.filter { it.isManual == isManual }
            if (mine.isNotEmpty()) {
                SectionTitle(if (isManual) tr("My manuals", "I miei manuali") else tr("My requests", "Le mie richieste"))
                mine.forEach { r ->
                    Panel(Modifier.padding(bottom = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(r.id, color = C.mutedDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(8.dp))
                            StatusPill(r.status)
                        }
                        Text(r.title, fontWeight = FontWeight.SemiBold, color = C.ink)
                        Text(r.description, color = C.muted, fontSize = 12.sp, maxLines = 3)
                        // "rejected" with refunded must be checked before plain "rejected", or the
                        // refund wording would never show. Any other status shows r.adminNotes.
                        Text(when {
                                r.status == "delivered" -> tr("This manual has been delivered! See the link on your phone for how to save it.", "Il manuale è stato consegnato! Vedi nel cellulare il link per come salvarlo.")
                                r.status == "approved" -> tr("Approved — it will be sent to your phone once ready.", "Approvato — ti viene inviato sul cellulare quando è pronto.")
                                r.status == "rejected" && r.refunded -> tr("Not approved — the points were refunded.", "Non approvato — i punti sono stati restituiti.")
                                r.status == "rejected" -> tr("Not approved this time.", "Non approvato questa volta.")
                                else -> r.adminNotes
                            },
                            color = when {
                                // "delivered" and "approved" share the same colour, and every
                                // status other than "rejected" falls back to C.muted.
                                r.status == "delivered" || r.status == "approved" -> C.green
                                r.status == "rejected" -> C.red
                                else -> C.muted
                            }, fontSize = 12.sp)
                        // The reward line appears only for software requests with a positive
                        // reward; manuals never show it.
                        if (r.reward > 0 && !r.isManual) Text(tr("Reward: {r}€", "Premio: {r}€"), color = C.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Once done is true, the number becomes a check and the action button is replaced by a "Done"
 * pill. A completed step therefore cannot re-trigger onAction from this row.
 */
@Composable
private fun StepRow(number: Int, title: String, status: String,
                    onAction: () -> Unit, actionLabel: String, done: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()) {
        Box(Modifier.size(22.dp).clip(CircleShape)
            .background(if (done) C.green else C.surf2),
            contentAlignment = Alignment.Center) {
            if (done) Icon(Icons.Filled.Check, null, tint = C.bg, modifier = Modifier.size(14.dp))
            else Text("$number", color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(status, color = C.muted, fontSize = 11.sp)
        }
        if (!done) {
            OutlinedButton(onClick = onAction) {
                Text(actionLabel, fontSize = 12.sp)
            }
        } else {
            Box(Modifier.clip(CircleShape)
                .background(C.green.copy(alpha = 0.18f))
                .border(1.dp, C.green.copy(alpha = 0.4f), CircleShape)
                .padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text(tr("Done", "Fatto"), color = C.green, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Maps social step status strings to labels. Any unlisted string is returned as-is, so a new
 * status still shows something readable.
 */
private fun socialStatusLabel(s: String): String = when (s) {
    "approved"       -> tr("Confirmed", "Confermato")
    "claimed"        -> tr("Awaiting confirmation", "In attesa di conferma")
    "rejected"       -> tr("Couldn't confirm — retry", "Non confermato — riprova")
    "throttled"      -> tr("Too many accounts — try later", "Troppi account — riprova più tardi")
    "pending"        -> tr("Not yet done", "Non ancora fatto")
    "do_it_next"     -> tr("Try another account", "Prova con un altro account")
    "unlocked_by_da" -> tr("Manual ready", "Manuale pronto")
    else             -> s
}
