/*
 * Holds four composable lambdas with a RowScope receiver, the shape a Material3 TextButton takes
 * for its content, each drawing one Text label colored C.Blue.
 */
package com.brilezo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

// Composable TextButton contents for the links of the auth screens
object AuthLinkLabels {
    internal val forgotPasswordLink: @Composable RowScope.() -> Unit = {
        Text(tr("Forgot password?", "Password dimenticata?"), color = C.Blue)
    }
    internal val termsText: @Composable RowScope.() -> Unit = {
        Text(tr("Terms", "Termini"), color = C.Blue)
    }
    /**
     * Unlike the other labels, this text is a fixed string not passed through tr.
     */
    internal val privacyText: @Composable RowScope.() -> Unit = {
        Text("Privacy", color = C.Blue)
    }
    /**
     * This is the only label here set in SemiBold, with FontWeight named by its full package
     * instead of an import.
     */
    internal val alreadyRegisteredLogin: @Composable RowScope.() -> Unit = {
        Text(
            tr("Already registered? Login", "Sei già iscritto? Accedi"),
            color = C.Blue,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
    }
}
