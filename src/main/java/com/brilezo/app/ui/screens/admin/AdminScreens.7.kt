package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.RewardRequest
import com.brilezo.app.ui.components.CheckRow
import com.brilezo.app.ui.components.Dropdown
import com.brilezo.app.ui.components.Field
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.InfoNote
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.SectionTitle
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.fmtDate
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope

// Detail view of a single reward request: lets an admin change its status,
// leave a note, add a delivery link and optionally notify the user by email.
@Composable
fun AdminRewardScreen_lambda_133_lambda_132_lambda_131(
    scope: CoroutineScope,
    index: Int,
    context: Context,
    onDone: () -> Unit,
    controller: NavHostController,
    r: RewardRequest
) {
    // Keyed on r so the edit fields reset to the stored values whenever a different request is
    // shown. A null adminNote or deliveryUrl becomes an empty string so the text fields always
    // have a value.
    val statusState = remember(r) { mutableStateOf(r.status) }
    val adminNoteState = remember(r) { mutableStateOf(r.adminNote ?: "") }
    val deliveryState = remember(r) { mutableStateOf(r.deliveryUrl ?: "") }
    // Not keyed on r, so the email choice carries over when r changes. It starts checked.
    val emailState = remember { mutableStateOf(true) }

    // Padding comes after verticalScroll, so the horizontal inset belongs to the scrolling
    // content.
    val modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    val verticalArrangement = Arrangement.Top

    Column(
        modifier = modifier,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = r.title,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "${r.typeLabel} · ${r.pointsCost} ${tr("points", "punti")} · ${fmtDate(r.createdAt, true)}",
            color = C.Muted,
            fontSize = 12.sp
        )

        Spacer(Modifier.height(10.dp))

        Panel { AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_113(r, this) }

        Spacer(Modifier.height(8.dp))
        Text(
            text = "${r.userName} · ${r.userEmail} · ${tr("balance ", "saldo ")}${r.userPoints} pt",
            color = C.Muted,
            fontSize = 12.sp
        )

        val email = r.userEmail
        val rowModifier = Modifier.padding(vertical = 8.dp)
        val horizontalArrangement = Arrangement.spacedBy(8.dp)
        val verticalAlignment = Alignment.Top
        Row(
            modifier = rowModifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment
        ) {
            // The Email button only appears when the request carries a user email. The User button
            // is always shown.
            if (email != null) {
                val emailIcon = Icons.Default.Email
                // Keyed on every captured value so the click never acts on an earlier request or
                // context.
                val emailClick = remember(context, email, r) { { AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_119_lambda_116_lambda_115_lambda_114(context, email, r) } }
                OutlineButton(
                    text = "Email",
                    icon = emailIcon,
                    onClick = emailClick
                )
            }
            val userLabel = tr("User", "Utente")
            val personIcon = Icons.Default.Person
            val userClick = remember(r, controller) { { AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_119_lambda_118_lambda_117(controller, r) } }
            OutlineButton(
                text = userLabel,
                icon = personIcon,
                onClick = userClick
            )
        }

        SectionTitle(
            text = tr("Update", "Aggiorna")
        )
        val statusLabel = tr("Status", "Stato")
        // The first item of each pair is the stored status value and the second is the label
        // shown. The Dropdown selection is matched against these keys, so r.status should be one
        // of them.
        val statusOptions = listOf("pending" to tr("Pending", "In attesa"), "in_progress" to tr("In progress", "In lavorazione"), "completed" to tr("Completed", "Completata"), "rejected" to tr("Rejected", "Rifiutata"))
        val statusValue = AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_102(statusState)
        // The remember keys match the state holders, so the callback is rebuilt only if a holder
        // is replaced, for example when r changes.
        val statusChange = remember(statusState) { { value: String -> AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_121_lambda_120(statusState, value) } }
        Dropdown(
            label = statusLabel,
            options = statusOptions,
            selectedValue = statusValue,
            onSelected = statusChange
        )

        val adminNoteLabel = tr("Message for the user", "Messaggio per l'utente")
        val adminNoteValue = AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_105(adminNoteState)
        val adminNoteChange = remember(adminNoteState) { { value: String -> AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_123_lambda_122(adminNoteState, value) } }
        val adminNoteLines = 4
        Field(
            label = adminNoteLabel,
            value = adminNoteValue,
            onValueChange = adminNoteChange,
            singleLine = false,
            minLines = adminNoteLines
        )

        val deliveryLabel = tr("Delivery link (GitHub, download...)", "Link di consegna (GitHub, download...)")
        val deliveryValue = AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_108(deliveryState)
        val deliveryChange = remember(deliveryState) { { value: String -> AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_125_lambda_124(deliveryState, value) } }
        val deliveryKeyboard = KeyboardType.Uri
        Field(
            label = deliveryLabel,
            value = deliveryValue,
            onValueChange = deliveryChange,
            keyboardType = deliveryKeyboard
        )

        val emailChecked = AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_111(emailState)
        // No keys are needed because emailState keeps the same holder for the life of this
        // composable.
        val emailChange = remember { { value: Boolean -> AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_127_lambda_126(emailState, value) } }
        CheckRow(
            checked = emailChecked,
            onCheckedChange = emailChange,
            text = tr("Send email to the user", "Invia email all'utente")
        )

        // This screen only shows the refund notice. No points are changed here.
        val noteText = tr("If you reject the request, the points are refunded automatically.", "Se rifiuti la richiesta, i punti vengono restituiti automaticamente.")
        InfoNote(
            text = noteText
        )

        val saveLabel = tr("Save", "Salva")
        val saveIcon = Icons.Default.Check
        val saveModifier = Modifier.fillMaxWidth()
        // The state holders are passed rather than their values, so the save action reads what is
        // current at click time. The remembered lambda does not go stale while the same holders
        // stay in use. emailState is not a key, but its holder is never recreated.
        val saveClick = remember(scope, index, statusState, adminNoteState, deliveryState, context, onDone) { {
            AdminRewardScreen_lambda_133_lambda_132_lambda_131_lambda_130_lambda_129_lambda_128(scope, index, statusState, adminNoteState, deliveryState, emailState, context, onDone)
        } }
        GradientButton(
            text = saveLabel,
            icon = saveIcon,
            modifier = saveModifier,
            onClick = saveClick
        )
        // Leaves room below Save when the column is scrolled to its end.
        Spacer(Modifier.height(30.dp))
    }
}
