package com.brilezo.app.ui.screens

import android.net.Uri
import android.widget.Toast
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brilezo.app.data.Api
import com.brilezo.app.data.MediaRepo
import com.brilezo.app.data.PasswordRequest
import com.brilezo.app.data.ProfileUser
import com.brilezo.app.data.Session
import com.brilezo.app.data.UpdateProfileRequest
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.back
import com.brilezo.app.ui.components.Avatar
import com.brilezo.app.ui.components.ChipsRow
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.LiquidCard
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Screen
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.go
import com.brilezo.app.ui.theme.Purple
import com.brilezo.app.util.L10n
import com.brilezo.app.util.tr
import kotlinx.coroutines.launch
import retrofit2.HttpException

@Composable
fun ProfileScreen(userId: Long?) {
    val nav = LocalNav.current
    val context = LocalContext.current
    // A null userId means the signed-in user's own profile. With no session user either, -1 is
    // requested.
    val targetId = userId ?: (Session.user?.id ?: -1L)
    var profile by remember { mutableStateOf<ProfileUser?>(null) }
    var error by remember { mutableStateOf(false) }
    // Keyed on targetId, so the profile is fetched again whenever the id changes. A 401 clears the
    // session and sends the user to login. Any other failure sets error, and profile stays null.
    LaunchedEffect(targetId) {
        try {
            profile = Api.service.profile(targetId)
        } catch (e: HttpException) {
            if (e.code() == 401) { Session.logout(context); go(nav, "login") }
            else error = true
        } catch (e: Exception) { error = true }
    }
    val p = profile
    Column(Modifier.fillMaxSize()) {
        // The flag action opens the report screen for the user whose profile is shown.
        TopBar(tr("Profile", "Profilo"), { back(nav) }, Icons.Outlined.Flag) { go(nav, "report/u/$targetId") }
        // The spinner shows only while nothing has loaded and no error has been raised. Once error
        // is true, the profile body never renders.
        Screen(loading = p == null && !error, error = error, extraPadding = 0) {
            if (p != null) {
                Column(
                    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Avatar(p.name, p.avatarUrl, size = 84)
                    Text(p.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    val school = p.school
                    if (!school.isNullOrBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(Icons.Outlined.School, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                            Text(school, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    val website = p.website
                    if (!website.isNullOrBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(Icons.Outlined.Language, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                            Text(website, color = Purple, fontSize = 13.sp, textAlign = TextAlign.Center)
                        }
                    }
                    val bio = p.bio
                    if (!bio.isNullOrBlank()) {
                        Text(bio, fontSize = 14.sp, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        StatBox(L10n.ki(p.reputationStars), tr("reputation", "reputazione"))
                        StatBox("${p.projectsPublished}", tr("projects", "progetti"))
                    }
                    // The edit button appears only on the signed-in user's own profile. With no
                    // session, the null id never matches.
                    if (p.id == Session.user?.id) {
                        GradientButton(tr("Edit profile", "Modifica profilo"), Icons.Filled.Edit, Modifier.fillMaxWidth()) { go(nav, "settings") }
                    }
                    SectionTitle(tr("Published projects", "Progetti pubblicati"), Icons.Filled.GridView)
                    // An empty project list shows this message in place of cards.
                    if (p.projects.isEmpty()) Text(tr("No public projects.", "Nessun progetto pubblico."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    p.projects.forEach { proj ->
                        LiquidCard(Modifier.fillMaxWidth(), padding = 12.dp, onClick = { go(nav, "project/${proj.id}") }) {
                            Text(proj.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text("${proj.category} · ${proj.language}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun StatBox(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SettingsScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no session user, the screen navigates to login from an effect rather than during
    // composition, then returns before any state is created.
    val user = Session.user ?: run { LaunchedEffect(Unit) { go(nav, "login") }; return }

    // These fields are seeded once from the session user. Later changes to Session.user do not
    // refresh them while the screen stays composed.
    var name by remember { mutableStateOf(user.name) }
    var school by remember { mutableStateOf(user.school.orEmpty()) }
    var website by remember { mutableStateOf(user.website.orEmpty()) }
    var bio by remember { mutableStateOf(user.bio.orEmpty()) }
    var newsletter by remember { mutableStateOf(user.newsletter) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    var currentPw by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // A cancelled picker returns null, which keeps any photo chosen earlier.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo = uri
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Settings", "Impostazioni"), { back(nav) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            SectionTitle(tr("Language", "Lingua"), Icons.Filled.Language)
            ChipsRow(listOf("it" to "Italiano", "en" to "English"), L10n.lang) { code ->
                L10n.lang = code
                // The language switches in memory at once so the UI recomposes, and it is
                // persisted in the background.
                scope.launch { L10n.save(context, code) }
            }

            SectionTitle(tr("Public profile", "Profilo pubblico"), Icons.Filled.Person)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The picked image is previewed from its local Uri. photo is never cleared, so
                // each later Save uploads it again.
                if (photo != null) {
                    AsyncImage(photo, null, Modifier.size(64.dp).clip(RoundedCornerShape(50)), contentScale = ContentScale.Crop)
                } else {
                    Avatar(user.name, user.avatarUrl, 64)
                }
                Spacer(Modifier.width(14.dp))
                OutlineButton(tr("Change photo", "Cambia foto"), Icons.Filled.PhotoCamera) {
                    pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            Spacer(Modifier.height(12.dp))
            Field(name, { name = it }, tr("Name and surname", "Nome e cognome"))
            Field(school, { school = it }, tr("School / university (optional)", "Scuola / università (facoltativo)"))
            Field(website, { website = it }, tr("Website or portfolio (optional)", "Sito o portfolio (facoltativo)"), keyboardType = KeyboardType.Uri)
            Field(bio, { bio = it }, "Bio", maxLines = 3)
            CheckRow(newsletter, { newsletter = it }, tr("I want news about new free projects", "Voglio novità sui nuovi progetti gratuiti"))
            GradientButton(tr("Save", "Salva"), Icons.Filled.Check, Modifier.fillMaxWidth(), loading = saving) {
                scope.launch {
                    saving = true
                    // Upload the newly picked photo first, then save the profile with its URL
                    var avatarUrl: String? = Session.user?.avatarUrl
                    // avatarUrl starts as the current avatar. If no photo was picked, the part
                    // cannot be built, or the upload throws, the profile is still saved with the
                    // old avatar.
                    val chosen = photo
                    if (chosen != null) {
                        try {
                            val part = MediaRepo.uriToFilePart(context, chosen, "avatar")
                            if (part != null) avatarUrl = Api.service.upload(part).url
                        } catch (e: Exception) {
                            // An upload failure only shows a toast. The profile save below still
                            // runs.
                            Toast.makeText(context, tr("Photo upload failed", "Upload foto fallito"), Toast.LENGTH_SHORT).show()
                        }
                    }
                    try {
                        // Optional fields that are blank after trimming are sent as null. The name
                        // is trimmed but is sent even when empty.
                        val r = Api.service.updateProfile(UpdateProfileRequest(
                            name = name.trim(), avatarUrl = avatarUrl,
                            school = school.trim().ifBlank { null },
                            website = website.trim().ifBlank { null },
                            bio = bio.trim().ifBlank { null },
                            newsletter = newsletter))
                        // The session takes the user returned by the server, so the next visit to
                        // this screen starts from the saved values.
                        Session.setUser(r.user)
                        Toast.makeText(context, tr("Profile saved", "Profilo salvato"), Toast.LENGTH_SHORT).show()
                    } catch (e: HttpException) {
                        // A 401 clears the session only. This screen does not navigate away.
                        if (e.code() == 401) Session.logout(context)
                        else Toast.makeText(context, tr("Save failed", "Salvataggio fallito"), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, tr("Save failed", "Salvataggio fallito"), Toast.LENGTH_SHORT).show()
                    }
                    // Every exception is caught above, so saving is always reset and the button
                    // cannot stay stuck loading.
                    saving = false
                }
            }

            SectionTitle(tr("Change password", "Cambia password"), Icons.Filled.Lock)
            Field(currentPw, { currentPw = it }, tr("Current password", "Password attuale"), isPassword = true)
            Field(newPw, { newPw = it }, tr("New password (min 8)", "Nuova password (min 8)"), isPassword = true)
            OutlineButton(tr("Update password", "Aggiorna password"), Icons.Filled.Key, Modifier.fillMaxWidth()) {
                scope.launch {
                    try {
                        // The new password is not checked locally. The server decides, and any
                        // non-401 HTTP error is reported as a wrong or too-short password.
                        Api.service.changePassword(PasswordRequest(currentPw, newPw))
                        // Both fields are cleared only after a successful change. On failure the
                        // typed values stay.
                        currentPw = ""; newPw = ""
                        Toast.makeText(context, tr("Password updated", "Password aggiornata"), Toast.LENGTH_SHORT).show()
                    } catch (e: HttpException) {
                        if (e.code() == 401) Session.logout(context)
                        else Toast.makeText(context, tr("Current password is wrong / too short", "Password attuale errata/troppo corta"), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, tr("Password update failed", "Aggiornamento password fallito"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
