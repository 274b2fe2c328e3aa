/*
 * Builds referral share links, a bottom sheet for sharing a ShareTarget, and a QR image
 * composable. Each sheet button calls shareVia with a platform key. shareVia passes the target to
 * shareTo and, only when that returns a value, posts to "/share" on the sheet's coroutine scope.
 * The reply can update the points in Session, and its message is written into the sheet's msg
 * state, which is shown under the buttons. Session supplies the logged-in user, and its config
 * supplies the point amounts and the web base URL.
 */
package com.brilezo.app.ui.components

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Facebook
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Api
import com.brilezo.app.data.Session
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.qrBitmap
import com.brilezo.app.util.shareTo
import com.brilezo.app.util.toast
import com.brilezo.app.util.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** URL di riferimento per la condivisione: codice referral già incorporato. */
fun shareUrlFor(path: String = "/"): String {
    // Trailing slashes are trimmed so a path that starts with "/" does not produce a double slash.
    // If the configured web URL is blank, Api.siteUrl is used instead.
    val base = Session.config.webUrl.trimEnd('/').ifBlank { Api.siteUrl }
    // With no user in Session, the link is returned without a referral parameter.
    val user = Session.user ?: return base + path
    // The separator depends on whether the path already has a query. For example, "/p?id=3"
    // becomes "/p?id=3&ref=CODE", while "/" becomes "/?ref=CODE".
    val sep = if (path.contains("?")) "&" else "?"
    return base + path + sep + "ref=" + user.referralCode
}

/** Pannello "Condividi e guadagna": bottoni per social, copia il link, altre app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSheet(target: ShareTarget, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last non-blank message returned by the share request. It stays empty until the
    // first share succeeds.
    var msg by remember { mutableStateOf("") }
    val cfg = Session.config

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = C.bg2) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Share, contentDescription = null, tint = C.cyan)
                Spacer(Modifier.width(8.dp))
                Text(tr("Share and earn points", "Condividi e guadagna punti"),
                    style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(6.dp))
            // The text changes with login state because only a logged-in user has a referral code
            // in the link.
            Text(
                if (Session.isLogged())
                    tr("This link contains your personal code: every new person who opens it gives you ${cfg.visitPts} point, every friend who signs up ${cfg.referralPts} points. Plus ${cfg.sharePts} point per share (once a day per social).",
                       "Questo link contiene il tuo codice personale: ogni persona nuova che lo apre ti dà ${cfg.visitPts} punto, ogni amico che si iscrive ${cfg.referralPts} punti. In più ${cfg.sharePts} punto per condivisione (una volta al giorno per social).")
                else tr("Log in to earn points for every share and every friend who joins.",
                    "Accedi per guadagnare punti con ogni condivisione e ogni amico che si iscrive."),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))

            // Righe di social, tre per riga
            val socials = listOf(
                Triple("facebook", "Facebook", Icons.Default.Facebook),
                Triple("instagram", "Instagram", Icons.Default.PhotoCamera),
                Triple("whatsapp", "WhatsApp", Icons.AutoMirrored.Filled.Chat),
                Triple("x", "X", Icons.Default.Close),
                Triple("telegram", "Telegram", Icons.AutoMirrored.Filled.Send),
                Triple("linkedin", "LinkedIn", Icons.Default.Work),
            )
            // The six entries split into two rows of three. With weight(1f), the buttons in a row
            // share its width equally.
            socials.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { (platform, label, icon) ->
                        ShareButton(label, icon, Modifier.weight(1f)) {
                            // The first element of each Triple is the key passed to shareTo. The
                            // second element is only the visible label.
                            shareVia(ctx, target, scope, { msg = it }, platform)
                        }
                    }
                }
            }
            // Azioni extra
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlineButton(tr("Copy link", "Copia link"), Icons.Default.ContentCopy, Modifier.weight(1f)) {
                    // "copy" and "native" go through the same path as the social buttons. This
                    // means they are also reported to the server.
                    shareVia(ctx, target, scope, { msg = it }, "copy")
                }
                OutlineButton(tr("Other apps", "Altre app"), Icons.Default.MoreHoriz, Modifier.weight(1f)) {
                    shareVia(ctx, target, scope, { msg = it }, "native")
                }
            }

            // Space for the message is added only once a message exists, so the sheet does not
            // grow before then.
            if (msg.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(msg, color = C.green, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

private fun shareVia(ctx: Context, target: ShareTarget, scope: CoroutineScope,
    setMsg: (String) -> Unit, platform: String) {
    // A null result from shareTo ends the call with no request sent. The value it returns, not the
    // button key, is what gets reported as the platform.
    val opened = shareTo(ctx, platform, target.url, target.title) ?: return
    // rememberCoroutineScope is cancelled when ShareSheet leaves composition. Dismissing the sheet
    // can therefore cancel a request still in flight.
    scope.launch {
        val params = mutableMapOf("platform" to opened)
        // project_id is sent only when the target has a project. Otherwise the request carries
        // just the platform.
        target.projectId?.let { params["project_id"] = it.toString() }
        val reply = Api.post("/share", params)
        val message = reply.json.optString("message")
        // Points in Session are overwritten only when the reply holds a non-null "points" value.
        if (!reply.json.isNull("points") && reply.json.has("points")) Session.updatePoints(reply.json.optInt("points"))
        if (message.isNotBlank()) {
            setMsg(message)
            // For copy, the message appears only inline in the sheet. Every other platform also
            // shows it as a toast.
            if (platform != "copy") toast(ctx, message)
        }
    }
}

@Composable
private fun ShareButton(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background so the fill keeps the rounded corners. clickable comes before
    // padding so the padded area is part of the tap target.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color(0x08FFFFFF))
            .border(1.dp, C.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = C.cyan)
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** QR code di un contenuto. */
@Composable
fun QrCode(content: String, size: Int = 200) {
    // Keyed on content, so the bitmap is generated again only when the encoded text changes, not
    // on every recomposition.
    val bmp = remember(content) { qrBitmap(content) }
    // size is interpreted in dp. The 10dp padding is applied after the white background, so a
    // white margin surrounds the code inside the rounded frame.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(10.dp),
    ) {
        Image(bitmap = bmp, contentDescription = tr("QR code", "QR code"),
            modifier = Modifier.fillMaxSize())
    }
}
