package com.talretec.conversor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// The bodies of the routes that Navigation.kt declares.

private fun NavHostController.openViewer(path: String, name: String) {
    ViewerState.filePath = path
    ViewerState.fileName = name
    navigate(Screen.FileViewer.route)
}

@Composable
fun NavBackStackEntry.loginDestination(navController: NavHostController) {
    LoginScreen(onLoginSuccess = {
        navController.navigate(Screen.Home.route) { popUpTo(Screen.Login.route) { inclusive = true } }
    })
}

@Composable
fun NavBackStackEntry.homeDestination(navController: NavHostController) {
    HomeScreen(
        onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
        onOpenViewer = { path, name -> navController.openViewer(path, name) }
    )
}

@Composable
fun NavBackStackEntry.conversionDestination(navController: NavHostController) {
    ConversionScreen(
        type = arguments?.getString("type") ?: "pdf",
        onBack = { navController.popBackStack() },
        onPremium = { navController.navigate(Screen.Premium.route) },
        onOpenViewer = { path, name -> navController.openViewer(path, name) }
    )
}

@Composable
fun NavBackStackEntry.historyDestination(navController: NavHostController) {
    HistoryScreen(
        onBack = { navController.popBackStack() },
        onOpenViewer = { path, name -> navController.openViewer(path, name) }
    )
}

@Composable
fun NavBackStackEntry.profileDestination(navController: NavHostController) {
    ProfileScreen(
        onBack = { navController.popBackStack() },
        onPremium = { navController.navigate(Screen.Premium.route) },
        onSupport = { navController.navigate(Screen.Support.route) },
        onHistory = { navController.navigate(Screen.History.route) },
        // Signing out clears the whole back stack, so Back on Login leaves the app.
        onLogout = {
            navController.navigate(Screen.Login.route) { popUpTo(navController.graph.id) { inclusive = true } }
        }
    )
}

context(scope: AnimatedContentScope)
@Composable
fun NavBackStackEntry.premiumDestination(navController: NavHostController) {
    remember(navController) { PremiumScreenEntry(navController) }(scope, this)
}

context(scope: AnimatedContentScope)
@Composable
fun NavBackStackEntry.supportDestination(navController: NavHostController) {
    remember(navController) { SupportScreenEntry(navController) }(scope, this)
}

context(scope: AnimatedContentScope)
@Composable
fun NavBackStackEntry.watermarkDestination(navController: NavHostController) {
    remember(navController) { WatermarkScreenEntry(navController) }(scope, this)
}

@Composable
fun NavBackStackEntry.fileViewerDestination(navController: NavHostController) {
    FileViewerScreen(
        filePath = ViewerState.filePath,
        fileName = ViewerState.fileName,
        onBack = { navController.popBackStack() },
        onEdit = { path ->
            ViewerState.editorPath = path
            navController.navigate(Screen.PdfEditor.route)
        }
    )
}

@Composable
fun NavBackStackEntry.pdfEditorDestination(navController: NavHostController) {
    PdfEditorScreen(onBack = { navController.popBackStack() })
}

@Composable
fun NavBackStackEntry.batchDestination(navController: NavHostController) {
    BatchScreen(
        onBack = { navController.popBackStack() },
        onPremium = { navController.navigate(Screen.Premium.route) }
    )
}

@Composable
fun NavBackStackEntry.pdfCreatorDestination(navController: NavHostController) {
    PdfCreatorScreen(onBack = { navController.popBackStack() })
}
