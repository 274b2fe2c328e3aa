package com.brilezo.app.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.ImageItem
import com.brilezo.app.data.Project
import com.brilezo.app.data.Session
import com.brilezo.app.data.apiPost
import com.brilezo.app.data.apiPostJson
import com.brilezo.app.data.apiPutJson
import com.brilezo.app.data.apiUpload
import com.brilezo.app.data.fetch
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.ErrorBox
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun ProjectFormScreen(id: Int, admin: Boolean) {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val config = Session.config
    val base = if (admin) "/admin/projects" else "/my/projects"

    // A new project has nothing to fetch, so it starts as loaded. An existing one stays on the
    // spinner until the fetch succeeds.
    var loaded by remember { mutableStateOf(id == 0) }
    var error by remember { mutableStateOf<String?>(null) }
    val fields = remember { mutableStateMapOf<String, String>() }
    // Open source starts ticked for a new project. When editing, the fetched value replaces it.
    val bools = remember { mutableStateMapOf<String, Boolean>("is_open_source" to true) }
    val existingScreens = remember { mutableStateListOf<ImageItem>() }
    var pickedCoverUri by remember { mutableStateOf<android.net.Uri?>(null) }
    var existingCover by remember { mutableStateOf<String?>(null) }
    val pickedScreenUris = remember { mutableStateListOf<android.net.Uri>() }
    var submitting by remember { mutableStateOf(false) }
    var webUrlState by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(id) {
        // For a new project, the author fields are prefilled from the signed-in user. The email is
        // prefilled only for non-admins, so an admin creating a project for someone else does not
        // submit their own address.
        if (id == 0) {
            val u = Session.user
            if (u != null) {
                fields["author_name"] = u.name
                if (!admin) fields["author_email"] = u.email
            }
            // These defaults match the fallbacks the dropdowns show, so what is displayed is also
            // what gets sent on save.
            fields["category"] = "software"; fields["origin"] = if (admin) "official" else "personal"; fields["status"] = "published"
            return@LaunchedEffect
        }
        // If the fetch fails, loaded stays false and the error box replaces the form, so a
        // half-filled form can never be saved.
        fetch("$base/$id").onSuccess { d ->
            val p = Project.from(d.getJSONObject("project"))
            fields["title"] = p.title; fields["category"] = p.category; fields["origin"] = p.origin
            fields["short_desc"] = p.shortDesc; fields["description"] = p.description ?: ""; fields["tech_stack"] = p.techStack ?: ""
            fields["platform"] = p.platform ?: ""; fields["tags"] = p.rawTags ?: ""; fields["github_url"] = p.githubUrl ?: ""
            fields["demo_url"] = p.rawDemoUrl ?: ""; fields["amazon_url"] = p.amazonUrl ?: ""
            fields["author_name"] = p.authorName; fields["author_email"] = p.rawAuthorEmail ?: ""
            fields["status"] = p.status; fields["admin_note"] = p.adminNote ?: ""
            bools["show_email"] = p.showEmail; bools["is_template"] = p.isTemplate; bools["is_open_source"] = p.isOpenSource
            bools["is_ai"] = p.isAi; bools["featured"] = p.featured; bools["is_new"] = p.isNew
            existingCover = p.coverUrl; webUrlState = p.webUrl
            // The list is cleared first so that running this effect again for the same id does not
            // duplicate the thumbnails.
            existingScreens.clear(); existingScreens.addAll(ImageItem.list(d.optJSONArray("images")))
            loaded = true
        }.onFailure { error = it.message }
    }

    // A cancelled picker returns null, which keeps the previous cover choice.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) pickedCoverUri = uri }
    // The picker caps the selection at config.maxScreens. A new selection replaces the earlier
    // picks instead of adding to them. An empty result from cancelling leaves them as they were.
    val pickScreens = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(config.maxScreens)) { uris ->
        if (uris.isNotEmpty()) { pickedScreenUris.clear(); pickedScreenUris.addAll(uris) }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(if (id == 0) tr("Upload a project", "Carica un progetto") else tr("Edit project", "Modifica progetto"), { nav.navigateUp() }) {
            if (id != 0) IconButton({
                scope.launch {
                    // Deleting acts on the server at once, with no confirmation, and leaves the
                    // screen only if it succeeds.
                    apiPost((if (admin) "/admin/projects/" else "/my/projects/") + id + "/delete")
                        .onSuccess { nav.navigateUp() }
                        .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
                }
            }) { Icon(Icons.Filled.Delete, null, tint = C.red) }
        }
        // The value is copied into a local so it can be smart-cast. The delegated error property
        // cannot be narrowed directly.
        val err = error
        if (err != null) ErrorBox(err) { nav.navigateUp() }
        else if (!loaded) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.cyan) }
        else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {

            // Binds a text field to the fields map under key. A multi-line field shows between 4
            // and 10 lines.
            @Composable fun tf(key: String, label: String, multi: Boolean = false, kt: KeyboardType = KeyboardType.Text) {
                OutlinedTextField(fields[key] ?: "", { fields[key] = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = !multi, minLines = if (multi) 4 else 1, maxLines = if (multi) 10 else 1, keyboardOptions = KeyboardOptions(keyboardType = kt), shape = RoundedCornerShape(10.dp))
            }

            if (!admin) {
                Panel(brush = Brush.linearGradient(listOf(Color(0x1A22D3EE), Color(0x1A6366F1)))) {
                    if (config.userApi.createEnabled)
                        Text(tr("You can upload the project file (RAR / ZIP / MD / TXT)", "Puoi caricare il file del progetto (RAR / ZIP / MD / TXT)"), color = C.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    else
                        Text(config.userApi.publicMessage ?: tr("You can submit the showcase page.", "Puoi inviare la pagina di presentazione."), color = C.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(10.dp))
            }

            SectionTitle(if (admin) tr("Project data", "Dati del progetto") else tr("Step 2 — Showcase page", "Passo 2 — Pagina vetrina"))
            tf("title", tr("Title *", "Titolo *"))
            Dropdown(tr("Category", "Categoria"), config.categories.map { it.key to it.label }, fields["category"] ?: "software") { fields["category"] = it }
            // The official origin is offered only to admins. Other users choose between school and
            // personal.
            val origins = buildList { if (admin) add("official" to tr("Official", "Ufficiale")); add("school" to tr("School project", "Progetto scolastico")); add("personal" to tr("Personal project", "Progetto personale")) }
            Dropdown(tr("Type", "Tipo"), origins, fields["origin"] ?: "personal") { fields["origin"] = it }
            tf("short_desc", tr("Short description * (max 255)", "Descrizione breve * (max 255)"))
            tf("description", tr("Full description", "Descrizione completa"), true)
            tf("tech_stack", tr("Technologies", "Tecnologie"))
            tf("platform", tr("Platform", "Piattaforma"))
            tf("tags", tr("Tags (comma separated)", "Tag (separati da virgola)"))

            SectionTitle(tr("Links", "Link"), Icons.Filled.Link)
            tf("github_url", tr("GitHub link (folder or repository) *", "Link GitHub (cartella o repository) *"), kt = KeyboardType.Uri)
            tf("demo_url", tr("Live demo (optional)", "Demo online (facoltativa)"), kt = KeyboardType.Uri)
            tf("amazon_url", tr("Amazon Kindle link (ebooks only)", "Link Amazon Kindle (solo ebook)"), kt = KeyboardType.Uri)
            CheckRow(bools["is_template"] == true, { bools["is_template"] = it }, tr("Demo template others can clone", "Template demo clonabile da altri"))
            CheckRow(bools["is_open_source"] == true, { bools["is_open_source"] = it }, "Open source")
            CheckRow(bools["is_ai"] == true, { bools["is_ai"] = it }, tr("Created with / uses AI", "Creato con / usa l'AI"))

            SectionTitle(tr("Author", "Autore"), Icons.Filled.Person)
            tf("author_name", tr("Author name", "Nome dell'autore"))
            tf("author_email", tr("Author email", "Email dell'autore"), kt = KeyboardType.Email)
            CheckRow(bools["show_email"] == true, { bools["show_email"] = it }, tr("Show the email publicly", "Mostra pubblicamente l'email"))

            SectionTitle(tr("Cover and screenshots", "Copertina e screenshot"), Icons.Filled.Image)
            Text(tr("Up to ${config.maxScreens} screenshots. Images are resized automatically.", "Fino a ${config.maxScreens} screenshot. Le immagini vengono ridimensionate automaticamente."), color = C.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlineButton(tr("Cover", "Copertina"), Icons.Filled.Image, Modifier.weight(1f)) { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                OutlineButton(tr("Screenshots", "Screenshot"), Icons.Filled.Collections, Modifier.weight(1f)) { pickScreens.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
            }
            Spacer(Modifier.height(8.dp))
            (pickedCoverUri ?: existingCover)?.let { cover ->
                AsyncImage(cover, null, Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
            }
            if (pickedScreenUris.isNotEmpty() || existingScreens.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Removing a saved screenshot calls the server right away, not on save. The
                    // thumbnail disappears only after the call succeeds.
                    items(existingScreens, key = { it.id }) { s ->
                        Box(Modifier.size(100.dp)) {
                            AsyncImage(s.url, null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                            Text("✕", color = C.red, modifier = Modifier.align(Alignment.TopEnd).background(Color(0x99000000), CircleShape).clickable {
                                scope.launch {
                                    apiPost("/images/${s.id}/delete")
                                        .onSuccess { existingScreens.remove(s) }
                                        .onFailure { Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
                                }
                            }.padding(4.dp))
                        }
                    }
                    // Removing a newly picked screenshot only drops it from the local list.
                    // Nothing has been uploaded yet.
                    items(pickedScreenUris, key = { it.hashCode() }) { u ->
                        Box(Modifier.size(100.dp)) {
                            AsyncImage(u, null, Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
                            Text("✕", color = C.red, modifier = Modifier.align(Alignment.TopEnd).background(Color(0x99000000), CircleShape).clickable { pickedScreenUris.remove(u) }.padding(4.dp))
                        }
                    }
                }
            }

            if (admin) {
                SectionTitle(tr("Publication", "Pubblicazione"), Icons.Filled.Shield)
                Dropdown(tr("Status", "Stato"), listOf("published" to tr("Published", "Pubblicato"), "pending" to tr("Pending", "In attesa"), "hidden" to tr("Hidden", "Nascosto"), "rejected" to tr("Rejected", "Rifiutato")), fields["status"] ?: "published") { fields["status"] = it }
                tf("admin_note", tr("Note for the author (e.g. reason for rejection)", "Nota per l'autore (es. motivo del rifiuto)"))
                CheckRow(bools["featured"] == true, { bools["featured"] = it }, tr("Featured on the home page", "In evidenza nella home"))
                CheckRow(bools["is_new"] == true, { bools["is_new"] = it }, tr("\"NEW\" badge", "Etichetta \"NUOVO\""))
            } else if (config.moderated) {
                InfoNote(tr("After saving, the project will be checked by the admin before appearing in the showcase (also after each change).", "Dopo il salvataggio il progetto verrà controllato dall'amministratore prima di apparire in vetrina (anche dopo ogni modifica)."))
            }
            Spacer(Modifier.height(10.dp))
            GradientButton(tr("Save project", "Salva progetto"), Icons.Filled.Check, Modifier.fillMaxWidth(), loading = submitting) {
                // Set before launching the coroutine so the button shows its loading state while
                // the request runs.
                submitting = true
                scope.launch {
                    val b = JSONObject()
                    // Every key present in the maps is sent, including defaults set during prefill
                    // and values loaded by the fetch.
                    fields.forEach { (k, v) -> b.put(k, v) }
                    bools.forEach { (k, v) -> b.put(k, v) }
                    val pid = id
                    // Creating a project POSTs to the collection path. Editing PUTs to the
                    // project's own path.
                    val res = if (pid == 0) apiPostJson(base, b) else apiPutJson("$base/$pid", b)
                    res.onSuccess { d ->
                        val pid2 = d.optInt("id", pid)
                        val errs = d.optJSONArray("errors")
                        // The server can reply successfully but still report validation errors.
                        // Those errors are shown one per line, and the method stops before any
                        // images are uploaded.
                        if (errs != null && errs.length() > 0) { Toast.makeText(ctx, (0 until errs.length()).joinToString("\n") { errs.optString(it) }, Toast.LENGTH_LONG).show(); submitting = false; return@onSuccess }
                        // Uploads run one after another, and only after the project exists,
                        // because their paths need pid2. Screenshots go first, then the cover.
                        pickedScreenUris.toList().forEach { apiUpload("$base/$pid2/images", "images[]", it, ctx) }
                        pickedCoverUri?.let { apiUpload("$base/$pid2/cover", "cover", it, ctx) }
                        submitting = false
                        Toast.makeText(ctx, if (pid == 0) tr("Project saved. You can upload another one.", "Progetto salvato. Puoi caricarne un altro.") else tr("Changes saved", "Modifiche salvate"), Toast.LENGTH_LONG).show()
                        // Only a newly created project leaves the screen. After an edit the form
                        // stays open.
                        if (pid == 0) nav.navigateUp()
                    }.onFailure { submitting = false; Toast.makeText(ctx, it.message, Toast.LENGTH_LONG).show() }
                }
            }
            // The button appears only when the fetched project has a web URL, so it never shows
            // while creating.
            webUrlState?.let { url ->
                Spacer(Modifier.height(8.dp))
                OutlineButton(tr("View page", "Vedi pagina"), Icons.Filled.Visibility, Modifier.fillMaxWidth(), C.muted) {
                    // The URL is encoded because it is passed as a query parameter. Otherwise its
                    // own ? and & characters would break the route.
                    nav.navigate("web?url=${Uri.encode(url)}")
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
