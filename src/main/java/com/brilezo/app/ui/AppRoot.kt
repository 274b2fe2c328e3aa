/*
 * Builds the app's root screen: one navigation host that maps every route string to a screen, a
 * bottom bar shown only while a main tab's route is open, and one share sheet shown whenever its
 * state holds a target. Screens get the controller and a share callback through composition locals
 * instead of parameters, and move around with the helpers defined here. On entering composition it
 * refreshes the session and sends any pending deep link to its route. Tab switches use openTab,
 * which saves and restores each tab's stack, while go and goAuth only avoid pushing a copy of the
 * top entry.
 */
package com.brilezo.app.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.brilezo.app.DeepLink
import com.brilezo.app.data.Session
import com.brilezo.app.ui.screens.AboutScreen
import com.brilezo.app.ui.screens.CommunityScreen
import com.brilezo.app.ui.screens.ContactScreen
import com.brilezo.app.ui.screens.DonateScreen
import com.brilezo.app.ui.screens.HomeScreen
import com.brilezo.app.ui.screens.JoinScreen
import com.brilezo.app.ui.screens.LoginScreen
import com.brilezo.app.ui.screens.MoreScreen
import com.brilezo.app.ui.screens.ProfileScreen
import com.brilezo.app.ui.screens.RegisterScreen
import com.brilezo.app.ui.screens.RewardsScreen
import com.brilezo.app.ui.screens.SettingsScreen
import com.brilezo.app.ui.screens.SponsorScreen
import com.brilezo.app.ui.screens.TicketsScreen
import com.brilezo.app.ui.screens.admin.AdminHomeScreen
import com.brilezo.app.ui.screens.admin.AdminMessagesScreen
import com.brilezo.app.ui.screens.admin.AdminProjectsScreen
import com.brilezo.app.ui.screens.admin.AdminRewardsScreen
import com.brilezo.app.ui.screens.admin.AdminSponsorsScreen
import com.brilezo.app.ui.screens.admin.AdminTicketsScreen
import com.brilezo.app.ui.screens.admin.AdminUsersScreen
import com.brilezo.app.ui.components.ShareSheet
import com.brilezo.app.ui.components.ShareTarget
import com.brilezo.app.ui.components.shareUrlFor
import com.brilezo.app.ui.theme.C

// NavController nel CompositionLocal: le viste accedono alla navigazione senza
// doverlo passare come parametro (riduce il drilling tra schermate).
val LocalNav = staticCompositionLocalOf<NavHostController> { error("NavController mancante") }

// Apre il foglio share unico (definito una volta sola in AppRoot)
val LocalShare = staticCompositionLocalOf<(ShareTarget) -> Unit> { { } }

/**
 * With launchSingleTop, navigating to the route already on top reuses that entry; every other call
 * pushes, so repeated go calls grow the back stack, unlike openTab.
 */
fun NavHostController.go(route: String) {
    navigate(route) { launchSingleTop = true }
}

/**
 * An extension compiles to a static method that takes the receiver as its first parameter, so
 * these plain-function versions would clash on the JVM with the extensions above; JvmName gives
 * them distinct names.
 */
@JvmName("goTo") fun go(nav: NavHostController, route: String) = nav.go(route)
@JvmName("goToAuth") fun goAuth(nav: NavHostController, route: String) = nav.goAuth(route)
/**
 * The getter of a property named localNav would have the same JVM name as LocalNav's getter, so
 * both getters here are renamed.
 */
@get:JvmName("localNavLc") val localNav = LocalNav
@get:JvmName("localShareLc") val localShare = LocalShare

// Navigazione "protetta": se l'utente non è loggato, vai al login
fun NavHostController.goAuth(route: String) {
    // Only the login route is opened when no one is logged in; the requested route is not passed
    // on.
    go(if (!Session.isLogged()) "login" else route)
}

@Composable
fun AppRoot() {
    // The controller is remembered, so recomposition keeps the same back stack.
    val nav = rememberNavController()
    val context = LocalContext.current
    // Condivisione: un solo foglio unico (ShareSheet) per tutta l'app; le viste
    // mostrano il bottone "Condividi" via LocalShare.
    val shareTarget = remember { mutableStateOf<ShareTarget?>(null) }

    // Al primo avvio: carica la configurazione e ripristina l'utente
    LaunchedEffect(Unit) {
        // Runs once when AppRoot enters composition: the config refresh is started first, then the
        // user refresh, which needs the Android context.
        Session.refreshConfig()
        Session.refreshMe(context)
    }

    // Deep link in sospeso: apre la rotta e la consuma
    val pendingRoute = DeepLink.route
    // Keyed on the value read during this composition, so the effect runs again only when a
    // recomposition sees a different pending route. Example: route "project/abc" is opened, then
    // cleared to null, and the relaunch with null does nothing.
    LaunchedEffect(pendingRoute) {
        if (pendingRoute != null) {
            nav.go(pendingRoute)
            // Clearing the route consumes it, so a later recomposition or relaunch does not open
            // it again.
            DeepLink.route = null
        }
    }

    // Solo i 4 tab principali (Home, Progetti, Ticket, Profilo) hanno la barra.
    // "route" è il pattern della destinazione aperta.
    val entry by nav.currentBackStackEntryAsState()
    // The destination route is the registered pattern, not the filled-in path. Before the graph
    // has an entry it is null, so the bar starts on home.
    val route = entry?.destination?.route ?: "home"
    // Maps the open pattern to a tab name, or null to hide the bar. The projects pattern carries
    // its query template, so a prefix test is used. "project/{slug}" does not match, because its
    // eighth character is '/', not 's'.
    val tab = when {
        route == "home" -> "home"
        route.startsWith("projects") -> "projects"
        route == "tickets" -> "tickets"
        route == "profile" -> "profile"
        else -> null
    }

    // Both providers wrap the Scaffold and the sheet, so every screen can reach them. Calling the
    // share callback stores a target, which makes the sheet below appear; dismissing the sheet
    // sets the target back to null.
    CompositionLocalProvider(
        LocalNav provides nav,
        LocalShare provides { target -> shareTarget.value = target },
    ) {
        // The padding passed to the content includes the bar's height only while the bar is shown.
        Scaffold(
            bottomBar = {
                if (tab != null) BottomBar(
                    tab = tab,
                    nav = nav,
                    onShare = { shareTarget.value = ShareTarget(shareUrlFor("/"), "BrileZo") },
                )
            },
            containerColor = C.bg,
        ) { pad ->
            NavHost(
                navController = nav,
                startDestination = "home",
                modifier = Modifier
                    .padding(pad)
                    // Consuma gli inset già applicati dal padding
                    .consumeWindowInsets(pad),
            ) {
                composable("home") { HomeScreen() }
                // All three arguments are optional query parameters with defaults, so "projects"
                // alone or any subset of them matches. Template has no type set here, so it
                // reaches the screen as the string "0", not a number.
                composable("projects?cat={cat}&template={template}&q={q}",
                    arguments = listOf(
                        navArgument("cat") { defaultValue = "" },
                        navArgument("template") { defaultValue = "0" },
                        navArgument("q") { defaultValue = "" },
                    ), content = AppRootContent.projectsDestination)
                // The content for this and the following destinations comes from AppRootContent.
                // The slug is a required path segment with no type set, so it is read as a string.
                composable("project/{slug}", content = AppRootContent.projectDetailDestination)

                // Account
                composable("login") { LoginScreen() }
                composable("register") { RegisterScreen() }
                // A plain route with no arguments.
                composable("forgot", content = AppRootContent.forgotDestination)
                composable("profile") { ProfileScreen() }
                composable("settings") { SettingsScreen() }

                // Progetti utente
                composable("myproject?id={id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType; defaultValue = 0 },
                    ), content = AppRootContent.myProjectDestination)

                // Community e premi
                composable("rewards") { RewardsScreen() }
                composable("manuals", content = AppRootContent.manualsDestination)
                composable("join") { JoinScreen() }

                // Ticket
                composable("tickets") { TicketsScreen() }
                // The project argument is optional and defaults to an empty string, so
                // "ticket_new" alone opens the form without a project.
                composable("ticket_new?project={project}",
                    arguments = listOf(
                        navArgument("project") { defaultValue = "" },
                    ), content = AppRootContent.ticketNewDestination)
                // The id is a required path segment typed as Int, so a route such as "ticket/12"
                // must carry a value that parses as an Int.
                composable("ticket/{id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType },
                    ), content = AppRootContent.ticketDetailDestination)

                // Vetrina community
                composable("community") { CommunityScreen() }

                // Sponsor & donazioni
                composable("sponsor") { SponsorScreen() }
                composable("contact") { ContactScreen() }
                composable("donate") { DonateScreen() }
                composable("about") { AboutScreen() }
                composable("more") { MoreScreen() }

                // Area admin
                composable("admin") { AdminHomeScreen() }
                composable("admin/projects") { AdminProjectsScreen() }
                // Unlike the path routes below, id is an optional query parameter defaulting to 0,
                // so "admin/project" alone also matches and the screen receives 0.
                composable("admin/project?id={id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType; defaultValue = 0 },
                    ), content = AppRootContent.adminProjectDestination)
                composable("admin/users") { AdminUsersScreen() }
                // Required Int path segment, as in "admin/user/7".
                composable("admin/user/{id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType },
                    ), content = AppRootContent.adminUserDestination)
                composable("admin/rewards") { AdminRewardsScreen() }
                // Required Int path segment, as in the user route above.
                composable("admin/reward/{id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType },
                    ), content = AppRootContent.adminRewardDestination)
                composable("admin/tickets") { AdminTicketsScreen() }
                // Required Int path segment for an admin ticket.
                composable("admin/ticket/{id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType },
                    ), content = AppRootContent.adminTicketDestination)
                composable("admin/messages") { AdminMessagesScreen() }
                composable("admin/sponsors") { AdminSponsorsScreen() }
                // An optional id defaulting to 0, the same scheme as the admin project route.
                composable("admin/sponsor?id={id}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.IntType; defaultValue = 0 },
                    ), content = AppRootContent.adminSponsorDestination)
            }
        }
        // Foglio unico di condivisione
        shareTarget.value?.let { target -> ShareSheet(target) { shareTarget.value = null } }
    }
}

// Barra in basso con i 4 tab principali.
// La voce al centro condivide il link dell'app.
@Composable
private fun BottomBar(tab: String, nav: NavHostController, onShare: () -> Unit) {
    // Alpha 0xF0 is 240 of 255, so the bar is almost opaque. Tonal elevation 0 keeps the container
    // color from being tinted.
    NavigationBar(containerColor = Color(0xF00A1029), tonalElevation = 0.dp) {
        NavigationBarItem(
            selected = tab == "home",
            onClick = { openTab(nav, "home") },
            icon = AppRootContent.homeTabIcon,
            label = AppRootContent.homeTabLabel,
            colors = navColors(),
        )
        // Passes each argument at its default value, so the destination matches the pattern above
        // with cat and q empty and template "0".
        NavigationBarItem(
            selected = tab == "projects",
            onClick = { openTab(nav, "projects?cat=&template=0&q=") },
            icon = AppRootContent.projectsTabIcon,
            label = AppRootContent.projectsTabLabel,
            colors = navColors(),
        )
        // Never shown as selected: it opens the share sheet with the app's root link instead of
        // navigating.
        NavigationBarItem(
            selected = false,
            onClick = onShare,
            icon = AppRootContent.shareTabIcon,
            label = AppRootContent.shareTabLabel,
            colors = navColors(),
        )
        // When logged out this uses go rather than openTab, so login is pushed on top of the
        // current stack without saving tab state.
        NavigationBarItem(
            selected = tab == "tickets",
            onClick = { if (Session.isLogged()) openTab(nav, "tickets") else nav.go("login") },
            icon = AppRootContent.ticketsTabIcon,
            label = AppRootContent.ticketsTabLabel,
            colors = navColors(),
        )
        // Gated like the tickets item: the profile tab opens only for a logged-in user.
        NavigationBarItem(
            selected = tab == "profile",
            onClick = { if (Session.isLogged()) openTab(nav, "profile") else nav.go("login") },
            icon = AppRootContent.profileTabIcon,
            label = AppRootContent.profileTabLabel,
            colors = navColors(),
        )
    }
}

// Cambio tab "puro": mantiene una sola istanza per tab ed evita che la pila cresca
// (saveState memorizza lo stato del tab, restoreState lo ripristina)
private fun openTab(nav: NavHostController, route: String) {
    // Example: from home to projects to "project/x", tapping tickets pops back to home, saving the
    // projects stack, then pushes tickets. Tapping projects later restores "project/x".
    nav.navigate(route) {
        // Pops every entry above home while keeping home itself, so the stack is never deeper than
        // home plus one tab's saved entries.
        popUpTo("home") { saveState = true }
        // Tapping the tab that is already on top does not push a second copy of it.
        launchSingleTop = true
        restoreState = route != "home"   // home is popUpTo's own target: restoring it would bring back the tab just left
    }
}

/**
 * Composable because the library's colors builder reads the theme. All five items share these
 * colors. Indicator alpha 0x26 is 38 of 255, about 15 percent.
 */
@Composable
private fun navColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = C.cyan,
    selectedTextColor = C.cyan,
    indicatorColor = Color(0x2622D3EE),
    unselectedIconColor = C.muted,
    unselectedTextColor = C.muted,
)
