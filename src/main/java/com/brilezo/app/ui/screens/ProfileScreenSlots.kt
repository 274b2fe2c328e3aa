/*
 * Keeps six composable lambdas: four take no receiver and fill icon slots, while two take a
 * RowScope receiver to fill TextButton content. The Delete icons are tinted C.Red. The two texts
 * are bold and colored C.Cyan.
 */
package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Composable icon and TextButton contents shared by ProfileScreens.kt
object ProfileScreenSlots {
    /**
     * The content description comes from tr, while both small icons below pass null.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, tr("Settings", "Impostazioni"))
    }
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, tr("Delete", "Elimina"), tint = C.Red)
    }
    /**
     * A null content description marks the icon as decorative, and the arguments are positional,
     * so the fourth one, C.Red, is the tint.
     */
    internal val deleteIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, null, Modifier.size(16.dp), C.Red)
    }
    /**
     * Same 16 dp decorative form as deleteIconSmall, but with no tint given, so it keeps Icon's
     * default tint.
     */
    internal val closeIconSmall: @Composable () -> Unit = {
        Icon(Icons.Default.Close, null, Modifier.size(16.dp))
    }
    internal val doneRefreshText: @Composable RowScope.() -> Unit = {
        Text(tr("Done? Refresh", "Fatto? Aggiorna"), color = C.Cyan, fontWeight = FontWeight.Bold)
    }
    internal val freeManualsLink: @Composable RowScope.() -> Unit = {
        Text(tr("Go to free manuals →", "Vai ai manuali gratis →"), color = C.Cyan, fontWeight = FontWeight.Bold)
    }
}
