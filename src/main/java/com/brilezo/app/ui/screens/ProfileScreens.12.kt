package com.brilezo.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilezo.app.data.Session
import com.brilezo.app.ui.LocalNav
import com.brilezo.app.ui.LocalShare
import com.brilezo.app.ui.components.BrandLogo
import com.brilezo.app.ui.components.GradientButton
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.QrCode
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.TopBar
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Join screen: a top bar, the invite QR block with its copy and share actions,
// and the text around them. Without a signed-in user it links to plain registration.
@Composable
fun JoinScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val share = LocalShare.current
    val user = Session.user
    // Signed-in users get their own QR link. Whenever the left side is null, the code builds the
    // registration address instead. trimEnd drops every trailing slash, so "site/" and "site//"
    // both become "site/register" with no doubled slash.
    val link = user?.qrLink ?: "${Session.config.webUrl.trimEnd('/')}/register"
    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = tr(
                if (user != null) "Your invite QR code" else "Join with a QR code",
                if (user != null) "Il tuo QR code di invito" else "Iscriviti con un QR code"
            ),
            onBack = { nav.popBackStack() }
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                if (user != null) tr(
                    "Show it from your phone: whoever scans it lands on the registration with your code, and you earn ${Session.config.referralPts} points for every friend who joins.",
                    "Mostralo dal telefono: chi lo scansiona arriva alla registrazione con il tuo codice e tu guadagni ${Session.config.referralPts} punti per ogni amico che si iscrive."
                ) else tr("Scan to sign up for free.", "Scansiona per iscriverti gratis."),
                color = C.muted
            )
            Spacer(Modifier.height(20.dp))
            // The card keeps a white background whatever the theme, so the text inside uses fixed
            // dark colours rather than theme colours to stay readable next to the QR code.
            Column(
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                BrandLogo(size = 30)
                Spacer(Modifier.height(12.dp))
                // The QR code, the copied text and the shared message all use the same link, so
                // scanning, pasting and sharing lead to the same page.
                QrCode(value = link, size = 240)
                Spacer(Modifier.height(10.dp))
                Text(
                    tr(
                        "Scan · Sign up free · Download free software",
                        "Scansiona · Iscriviti gratis · Scarica software gratis"
                    ),
                    color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                // The invite code only exists for a signed-in user. The null check also lets user
                // be used here without ?.
                if (user != null) {
                    Text(tr("Invite code: ", "Codice invito: ") + user.referralCode,
                        color = Color(0xFF4338CA), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            // Both buttons take weight 1f, so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlineButton(
                    tr("Copy link", "Copia link"), Icons.Default.ContentCopy,
                    Modifier.weight(1f)
                ) {
                    // The clipboard gets plain text, so it can be pasted into any app. The toast
                    // confirms the copy.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("BrileZo link", link))
                    Toast.makeText(context, tr("Link copied", "Link copiato"), Toast.LENGTH_SHORT).show()
                }
                GradientButton(
                    tr("Share", "Condividi"), Icons.Default.Share,
                    Modifier.weight(1f)
                ) {
                    // Only shareMessage carries content here. It has the link at the end, and
                    // imageUrl and shareUrl are left null.
                    share(
                        ShareTarget(
                            shareMessage = "Sign up free on BrileZo — scan or copy this link, and download free software: $link",
                            imageUrl = null, shareUrl = null
                        )
                    )
                }
            }
        }
    }
}
