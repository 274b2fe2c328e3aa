package com.brilezo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.brilezo.app.ui.components.OutlineButton
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.ui.go
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.copyText
import com.brilezo.app.util.openUrl
import com.brilezo.app.util.tr

fun popBack(controller: NavHostController) {
    // The Boolean result is dropped, so a failed pop is silently ignored.
    controller.popBackStack()
}

fun openDonateUrl1(context: Context, s: String) {
    openUrl(context, s)
}

fun openDonateUrl2(context: Context, s: String) {
    openUrl(context, s)
}

fun openDonateUrl3(context: Context, s: String) {
    openUrl(context, s)
}

// Bank transfer panel: optional account holder, the IBAN and a button to copy it.
@Composable
fun ColumnScope.bankTransferPanel(map: Map<String, String>, s: String, context: Context) {
    Text(
        text = tr("Bank transfer", "Bonifico bancario"),
        fontWeight = FontWeight.Bold
    )
    // The holder line appears only when the map has an "iban_holder" entry; otherwise nothing
    // takes its place.
    val ibanHolder = map["iban_holder"]
    if (ibanHolder != null) {
        Text(
            text = ibanHolder,
            color = C.muted
        )
    }
    Text(
        text = s,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp),
        color = C.cyan
    )
    val s2 = tr("Copy IBAN", "Copia IBAN")
    // The button copies the same s that is shown above it, so copied and displayed IBAN always
    // match.
    OutlineButton(
        text = s2,
        icon = Icons.Default.ContentCopy,
        onClick = { copyText(context, s) }
    )
}

fun shareApp(function: (ShareTarget) -> Unit) {
    function(ShareTarget(shareUrlFor("/"), "BrileZo"))
}

fun openProjects(controller: NavHostController) {
    // All three query arguments are always spelled out, with empty or zero values, rather than
    // left off the route.
    go(controller, "projects?cat=&template=0&q=")
}

fun openSponsor(controller: NavHostController) {
    go(controller, "sponsor")
}
