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
 * Holds each navigation destination and bottom bar slot as a composable lambda that is created
 * once, so the same instance is reused on every recomposition.
 */
internal object ComposableSingletonsAppRoot {
    val `lambda-1`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        HomeScreen()
    }

    /**
     * A missing "cat" or "q" becomes an empty string, and the template flag is true only when the
     * argument is exactly "1".
     */
    val `lambda-2`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectsScreen(backStackEntry.arguments?.getString("cat") ?: "", backStackEntry.arguments?.getString("template") == "1", backStackEntry.arguments?.getString("q") ?: "")
    }

    val `lambda-3`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectDetailScreen(backStackEntry.arguments?.getString("slug") ?: "")
    }

    val `lambda-4`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        LoginScreen()
    }

    val `lambda-5`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RegisterScreen()
    }

    val `lambda-6`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ForgotScreen()
    }

    val `lambda-7`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ProfileScreen()
    }

    val `lambda-8`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        SettingsScreen()
    }

    /**
     * The ?: 0 fallback applies only when the arguments bundle itself is null, because
     * Bundle.getInt already returns 0 for an absent key. This is the same form as lambda-24 but
     * with the flag false.
     */
    val `lambda-9`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectFormScreen(backStackEntry.arguments?.getInt("id") ?: 0, false)
    }

    val `lambda-10`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RewardsScreen()
    }

    /**
     * Same screen as lambda-10, but with true passed explicitly instead of the screen's default.
     */
    val `lambda-11`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        RewardsScreen(true)
    }

    val `lambda-12`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        JoinScreen()
    }

    val `lambda-13`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        TicketsScreen()
    }

    val `lambda-14`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketNewScreen(backStackEntry.arguments?.getString("project") ?: "")
    }

    /**
     * Same detail screen as lambda-30 with the flag false, and the same 0 fallback for a missing
     * id.
     */
    val `lambda-15`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketDetailScreen(backStackEntry.arguments?.getInt("id") ?: 0, false)
    }

    val `lambda-16`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        CommunityScreen()
    }

    val `lambda-17`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        SponsorScreen()
    }

    val `lambda-18`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        ContactScreen()
    }

    val `lambda-19`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        DonateScreen()
    }

    val `lambda-20`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AboutScreen()
    }

    val `lambda-21`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        MoreScreen()
    }

    val `lambda-22`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminHomeScreen()
    }

    val `lambda-23`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminProjectsScreen()
    }

    /**
     * Reuses the project form from lambda-9 with the flag set to true.
     */
    val `lambda-24`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        ProjectFormScreen(backStackEntry.arguments?.getInt("id") ?: 0, true)
    }

    val `lambda-25`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminUsersScreen()
    }

    /**
     * An absent "id" reaches the screen as 0, not null, so the screen cannot tell a missing id
     * from an id of 0.
     */
    val `lambda-26`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminUserScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    val `lambda-27`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminRewardsScreen()
    }

    val `lambda-28`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminRewardScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    val `lambda-29`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminTicketsScreen()
    }

    val `lambda-30`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        TicketDetailScreen(backStackEntry.arguments?.getInt("id") ?: 0, true)
    }

    val `lambda-31`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminMessagesScreen()
    }

    val `lambda-32`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
        AdminSponsorsScreen()
    }

    val `lambda-33`: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
        AdminSponsorFormScreen(backStackEntry.arguments?.getInt("id") ?: 0)
    }

    /**
     * No content description is given, so the icon is skipped by accessibility services and only
     * its label is announced.
     */
    val `lambda-34`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.RocketLaunch, contentDescription = null)
    }

    /**
     * "Home" skips tr and shows the same text in both languages, as does "Ticket" in lambda-41.
     */
    val `lambda-35`: @Composable () -> Unit = {
        Text("Home", fontSize = 11.sp)
    }

    val `lambda-36`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Layers, contentDescription = null)
    }

    val `lambda-37`: @Composable () -> Unit = {
        Text(tr("Projects", "Progetti"), fontSize = 11.sp)
    }

    /**
     * The clip must come before background, or the gradient would fill a square 46dp box instead
     * of a circle.
     */
    val `lambda-38`: @Composable () -> Unit = {
        Box(modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(brush = C.grad), contentAlignment = Alignment.Center) {
            // The tint is white so the icon stays visible on the gradient; the other bar icons
            // keep the default tint.
            Icon(imageVector = Icons.Default.Share, contentDescription = null, tint = Color.White)
        }
    }

    val `lambda-39`: @Composable () -> Unit = {
        Text(tr("Share", "Condividi"), fontSize = 11.sp)
    }

    val `lambda-40`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ConfirmationNumber, contentDescription = null)
    }

    val `lambda-41`: @Composable () -> Unit = {
        Text("Ticket", fontSize = 11.sp)
    }

    val `lambda-42`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Person, contentDescription = null)
    }

    /**
     * Session.isLogged() is read each time this label composes, choosing "Profile"/"Profilo" when
     * logged in and "Login"/"Accedi" otherwise.
     */
    val `lambda-43`: @Composable () -> Unit = {
        val logged = Session.isLogged()
        val en = if (logged) "Profile" else "Login"
        val it = if (logged) "Profilo" else "Accedi"
        Text(tr(en, it), fontSize = 11.sp)
    }
}
