/*
 * Holds the content of each navigation destination and the icon and label of each bottom tab, all
 * as ready-made composable lambdas. Each destination lambda has the shape that
 * navigation-compose's composable builder takes for its content. It ignores the animation scope,
 * reads any route arguments from the entry's arguments bundle, replaces absent values with an
 * empty string or 0, and hands them to a screen composable. Tab labels pass an English and an
 * Italian string to tr, except where a word is shown unchanged. The profile label also reads
 * Session to choose between two pairs of strings.
 */
package com.brilezo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import com.brilezo.app.data.Session
import com.brilezo.app.ui.screens.AboutScreen
import com.brilezo.app.ui.screens.CommunityScreen
import com.brilezo.app.ui.screens.ContactScreen
import com.brilezo.app.ui.screens.DonateScreen
import com.brilezo.app.ui.screens.ForgotScreen
import com.brilezo.app.ui.screens.HomeScreen
import com.brilezo.app.ui.screens.JoinScreen
import com.brilezo.app.ui.screens.LoginScreen
import com.brilezo.app.ui.screens.MoreScreen
import com.brilezo.app.ui.screens.ProfileScreen
import com.brilezo.app.ui.screens.ProjectDetailScreen
import com.brilezo.app.ui.screens.ProjectFormScreen
import com.brilezo.app.ui.screens.ProjectsScreen
import com.brilezo.app.ui.screens.RegisterScreen
import com.brilezo.app.ui.screens.RewardsScreen
import com.brilezo.app.ui.screens.SettingsScreen
import com.brilezo.app.ui.screens.SponsorScreen
import com.brilezo.app.ui.screens.TicketDetailScreen
import com.brilezo.app.ui.screens.TicketNewScreen
import com.brilezo.app.ui.screens.TicketsScreen
import com.brilezo.app.ui.screens.admin.AdminHomeScreen
import com.brilezo.app.ui.screens.admin.AdminMessagesScreen
import com.brilezo.app.ui.screens.admin.AdminProjectsScreen
import com.brilezo.app.ui.screens.admin.AdminRewardScreen
import com.brilezo.app.ui.screens.admin.AdminRewardsScreen
import com.brilezo.app.ui.screens.admin.AdminSponsorFormScreen
import com.brilezo.app.ui.screens.admin.AdminSponsorsScreen
import com.brilezo.app.ui.screens.admin.AdminTicketsScreen
import com.brilezo.app.ui.screens.admin.AdminUserScreen
import com.brilezo.app.ui.screens.admin.AdminUsersScreen
import com.brilezo.app.ui.theme.C
import com.brilezo.app.util.tr

/**
 * Each val is built once, when the object is first used, so every caller gets the same lambda
 * instance rather than a new one per composition.
 */
internal object AppRootContent {
    /**
     * Takes no route arguments, so both parameters are ignored; every other argument-free
     * destination below follows the same pattern.
     */
    val homeDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        HomeScreen()
    }

    /**
     * cat and q fall back to an empty string when absent or when the bundle is null. template is
     * true only when its string equals "1", so "0", "true" or a missing value all give false. All
     * three are read with getString, so a value stored under another type reads as null and takes
     * the fallback.
     */
    val projectsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectsScreen(backStackEntry.arguments?.getString("cat") ?: "", backStackEntry.arguments?.getString("template") == "1", backStackEntry.arguments?.getString("q") ?: "")
    }

    /**
     * A missing slug reaches the screen as an empty string, never as null.
     */
    val projectDetailDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectDetailScreen(backStackEntry.arguments?.getString("slug") ?: "")
    }

    val loginDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        LoginScreen()
    }

    val registerDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RegisterScreen()
    }

    val forgotDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ForgotScreen()
    }

    val profileDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ProfileScreen()
    }

    val settingsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        SettingsScreen()
    }

    /**
     * The ?: 0 fallback applies only when the arguments bundle itself is null, because
     * Bundle.getInt already returns 0 for an absent key. adminProjectDestination opens the same form
     * with admin set to true.
     */
    val myProjectDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectFormScreen(backStackEntry.arguments?.getInt("id") ?: 0, false)
    }

    /**
     * Calls RewardsScreen without an argument, so manual keeps the screen's default, in contrast
     * to manualsDestination.
     */
    val rewardsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RewardsScreen()
    }

    /**
     * Same screen as rewardsDestination, but with manual set to true instead of the screen's default.
     */
    val manualsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RewardsScreen(true)
    }

    val joinDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        JoinScreen()
    }

    val ticketsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        TicketsScreen()
    }

    /**
     * The project argument is read as a string; a missing one becomes an empty string.
     */
    val ticketNewDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketNewScreen(backStackEntry.arguments?.getString("project") ?: "")
    }

    /**
     * Same detail screen as adminTicketDestination with admin set to false, and the same 0 fallback
     * for a missing id.
     */
    val ticketDetailDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketDetailScreen(backStackEntry.arguments?.getInt("id") ?: 0, false)
    }

    val communityDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        CommunityScreen()
    }

    val sponsorDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        SponsorScreen()
    }

    val contactDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ContactScreen()
    }

    val donateDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        DonateScreen()
    }

    val aboutDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AboutScreen()
    }

    val moreDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        MoreScreen()
    }

    /**
     * The admin destinations from here follow two shapes: list screens take no arguments, and
     * single-item screens take an Int id with a 0 fallback.
     */
    val adminHomeDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminHomeScreen()
    }

    val adminProjectsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminProjectsScreen()
    }

    /**
     * Reuses the project form of myProjectDestination with admin set to true.
     */
    val adminProjectDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectFormScreen(backStackEntry.arguments?.getInt("id") ?: 0, true)
    }

    val adminUsersDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminUsersScreen()
    }

    /**
     * The id is read with getInt, so it must be stored as an integer argument; a missing key or a
     * value stored under another type gives 0, as in myProjectDestination.
     */
    val adminUserDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminUserScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    val adminRewardsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminRewardsScreen()
    }

    /**
     * Same integer id read and 0 fallback as adminUserDestination.
     */
    val adminRewardDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminRewardScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    val adminTicketsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminTicketsScreen()
    }

    /**
     * Admin counterpart of ticketDetailDestination; only the second argument differs.
     */
    val adminTicketDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketDetailScreen(backStackEntry.arguments?.getInt("id") ?: 0, true)
    }

    val adminMessagesDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminMessagesScreen()
    }

    val adminSponsorsDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminSponsorsScreen()
    }

    /**
     * Same integer id read and 0 fallback as the other single-item admin screens.
     */
    val adminSponsorDestination: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminSponsorFormScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    /**
     * contentDescription is null here and in every other tab icon, so the icon carries no
     * accessibility text of its own.
     */
    val homeTabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.RocketLaunch, contentDescription = null)
    }

    /**
     * "Home" skips tr and shows the same text in both languages, as does "Ticket" in ticketsTabLabel.
     */
    val homeTabLabel: @Composable () -> Unit = {
        Text("Home", fontSize = 11.sp)
    }

    val projectsTabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Layers, contentDescription = null)
    }

    /**
     * tr gets the English string first and the Italian one second; every tr call in this object
     * uses that order.
     */
    val projectsTabLabel: @Composable () -> Unit = {
        Text(tr("Projects", "Progetti"), fontSize = 11.sp)
    }

    /**
     * Unlike the other tab icons, this one is drawn inside a 46 dp circle filled with the C.grad
     * brush. The clip comes before background so the gradient is painted only inside the circle;
     * swapping them would fill the whole square.
     */
    val shareTabIcon: @Composable () -> Unit = {
        Box(modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(brush = C.grad), contentAlignment = Alignment.Center) {
            // A white tint is set so the icon stands out against the gradient, where the other
            // icons keep the default tint.
            Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = Color.White)
        }
    }

    /**
     * Translated through tr like projectsTabLabel, unlike the fixed Home and Ticket labels.
     */
    val shareTabLabel: @Composable () -> Unit = {
        Text(tr("Share", "Condividi"), fontSize = 11.sp)
    }

    val ticketsTabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ConfirmationNumber, contentDescription = null)
    }

    val ticketsTabLabel: @Composable () -> Unit = {
        Text("Ticket", fontSize = 11.sp)
    }

    val profileTabIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null)
    }

    /**
     * The login state picks the string pair before tr picks the language. Logged in gives Profile
     * or Profilo; logged out gives Login or Accedi. The icon stays the same in both cases.
     */
    val profileTabLabel: @Composable () -> Unit = {
        val logged = Session.isLogged()
        val en = if (logged) "Profile" else "Login"
        val it = if (logged) "Profilo" else "Accedi"
        Text(tr(en, it), fontSize = 11.sp)
    }
}
