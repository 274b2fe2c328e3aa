package com.brilezo.app.ui.screens.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.brilezo.app.data.Project
import com.brilezo.app.data.User
import com.brilezo.app.ui.go
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Admin screen for reward requests. */
@Composable
fun AdminRewardsScreen() {
    AdminGuard { AdminRewards() }
}

/** Detail of the single reward request [id]. */
@Composable
fun AdminRewardScreen(id: Int) {
    AdminGuard {
        val scope = rememberCoroutineScope(); val context = LocalContext.current; val nav = com.brilezo.app.ui.localNav.current
        val (s, reload) = com.brilezo.app.ui.components.rememberLoad(id) { ae.getRewardRequest(id) }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            com.brilezo.app.ui.components.TopBar(com.brilezo.app.util.tr("Request #$id", "Richiesta #$id"), onBack = { nav.popBackStack() })
            // reload is passed down so the item can refresh this request after an action.
            com.brilezo.app.ui.components.LoadBox(s, reload) { p -> adminRewardItem(scope, id, context, reload, nav, p) }
        }
    }
}

/** State reader. */
private fun adminUserField1(s: MutableState<String>) = s.value

/** State reader. */
private fun adminUserField2(s: MutableState<String>) = s.value

/** State reader. */
private fun adminUserField3(s: MutableState<String>) = s.value

/** Opens a mail to [user]. */
private fun adminUserEmail(context: Context, user: User): Unit {
    com.brilezo.app.util.sendEmail(context, user.email, "BrileZo")
}

/** State setter. */
private fun adminUserField1_1(s: MutableState<String>, s1: String) {
    s.value = s1
}

/** State setter. */
private fun adminUserField2_1(s: MutableState<String>, s1: String) {
    s.value = s1
}

/** State setter that keeps only the digits. */
private fun adminUserField3_1(s: MutableState<String>, s1: String) {
    // Signs and separators are dropped rather than rejected, so "12.5" becomes "125" and "-3"
    // becomes "3".
    s.value = s1.filter { c -> c.isDigit() }
}

/** State setter that keeps only digits and minus signs. */
private fun adminUserFieldOnly(s: MutableState<String>, s1: String) {
    // Minus signs are kept anywhere, so "-" or "5-2" pass this filter even though neither is a
    // valid number.
    s.value = s1.filter { c -> c.isDigit() || c == '-' }
}

/** State setter. */
private fun adminUserField4(s: MutableState<String>, s1: String) {
    s.value = s1
}

/** Sends the mail typed into the three fields to user [id], then calls [s3]. */
private fun adminProjectEmail(context: Context, scope: CoroutineScope, id: Int, s: MutableState<String>, s1: MutableState<String>, s2: MutableState<String>, s3: () -> Unit) {
    // s3 runs only after the request returns and its result goes to ok; if sendUserEmail throws,
    // s3 is skipped.
    scope.launch { ok(context, ae.sendUserEmail(id, com.brilezo.app.data.SendUserEmailReq(s.value, s1.value, s2.value))); s3() }
}

/** Applies the amount and reason from the two fields to user [id], then calls [s2]. */
private fun adminUserAdjust(context: Context, scope: CoroutineScope, id: Int, s: MutableState<String>, s1: MutableState<String>, s2: () -> Unit) {
    // A blank amount, a lone "-", a value like "3-4" or one beyond Int range does not parse, so 0
    // is sent; "-250" is sent as -250.
    scope.launch { ok(context, ae.adjustUserCredits(id, s.value.toIntOrNull() ?: 0, s1.value)); s2() }
}

/** Opens the admin page of [p]. */
private fun openProject1(nav: NavHostController, p: Project) = go(nav, "admin/project?id=${p.id}")

/** Opens the admin page of [u]. */
private fun openUser1(nav: NavHostController, u: User) = go(nav, "admin/user/${u.id}")
