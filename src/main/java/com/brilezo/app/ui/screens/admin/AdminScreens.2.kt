package com.brilezo.app.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Project
import com.brilezo.app.data.action
import com.brilezo.app.ui.go
import com.brilezo.app.ui.localNav
import com.brilezo.app.ui.components.ForgeButton
import com.brilezo.app.ui.components.Panel
import com.brilezo.app.ui.components.Pill
import com.brilezo.app.ui.theme.C
import com.brilezo.app.ui.theme.Mono
import com.brilezo.app.util.toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun AdminProjectRow(p: Project, reload: () -> Unit) {
    val nav = localNav.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    // The note is never cleared, so reopening the dialog shows the last typed text.
    var note by remember { mutableStateOf("") }

    // Sends a moderation action for this project, toasts the server's reply and reloads on success.
    fun moderate(act: String, n: String = ""): Job =
        scope.launch {
            // Reload runs only after a successful reply, and a failure with no message shows an
            // empty toast.
            action("/admin/projects/${p.id}/moderate", mapOf("action" to act, "note" to n))
                .onSuccess { ctx.toast(it.optString("message")); reload() }
                .onFailure { ctx.toast(it.message ?: "") }
        }

    Panel(Modifier.padding(bottom = 10.dp), onClick = { nav.go("admin/project?id=${p.id}") }) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("■ ${p.name}", fontFamily = Mono, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = C.text, modifier = Modifier.weight(1f))
                // Any status other than "approved", including null (shown as empty text), sets the
                // Pill's flag.
                Pill(p.moderationStatus ?: "", p.moderationStatus != "approved")
            }
            Text("@${p.ownerName ?: ""} · ${p.type}", fontFamily = Mono, fontSize = 10.sp, color = C.dim)
            // The quoted reason appears only when it is non-null and non-empty.
            if (!p.moderationReason.isNullOrEmpty()) {
                Text("“${p.moderationReason}”", fontFamily = Mono, fontSize = 10.sp, color = C.warn)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The approve button is offered only while the project is not yet approved.
                if (p.moderationStatus != "approved") ForgeButton("审核名称 ✓ 通过", accent = true, onClick = { moderate("approve") }) else Text("审核名称（允许上架）", fontSize = 11.sp, color = C.dim)
                Spacer(Modifier.weight(1f))
                TextButton({ confirm = true }) { Text("驳回改名", color = C.warn, fontSize = 11.sp) }
                // Takedown fires at once with a fixed note and no confirmation, unlike reject.
                TextButton({ moderate("takedown", "违规处置") }) { Text("下架处置", color = C.bad, fontSize = 11.sp) }
            }
        }
    }

    // Confirming launches the reject with the typed note, which may be empty, and closes the
    // dialog before the reply arrives. The request keeps running in the row's coroutine scope.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton({ moderate("reject", note); confirm = false }) { Text("驳回", color = C.warn) }
            },
            dismissButton = {
                TextButton({ confirm = false }) { Text("取消", color = C.dim) }
            },
            title = { Text("驳回改名") },
            text = {
                OutlinedTextField(note, { note = it })
            },
            containerColor = C.bg2
        )
    }
}
