package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.User
import com.brilezo.app.ui.go
import com.brilezo.app.ui.components.QrCode
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Invite QR panel shown on the profile.
@Composable
private fun ColumnScope.InviteQrPanel(user: User) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        QrCode(user.qrLink, size = 84)
        Spacer(Modifier.width(14.dp))
        // The weight makes this column take the width left over after the fixed QR code and
        // spacer, which keeps the chevron at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(tr("Your invite QR", "Il tuo QR di invito"), style = MaterialTheme.typography.titleMedium)
            Text(
                tr("Show it to your friends: they scan it and sign up.", "Mostralo ai tuoi amici: lo scansionano e si iscrivono."),
                color = C.muted,
                fontSize = 12.sp,
            )
        }
        // A null description makes screen readers skip this icon.
        Icon(Icons.Default.ChevronRight, contentDescription = null)
    }
}


private fun openDefaultProject(navController: NavHostController) {
    // This is the same route as openProject, with a fixed id of 0.
    navController.go("myproject?id=0")
}


/** Clamps a fraction to the 0..1 range. */
private fun coerceProgress(value: Float): Float = value.coerceIn(0f, 1f)


private fun openProject(navController: NavHostController, project: Project) {
    // The route carries the project id as a query argument; a project with id 12 gives
    // "myproject?id=12".
    navController.go("myproject?id=${project.id}")
}
