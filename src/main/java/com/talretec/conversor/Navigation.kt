/*
 * Picks the app's first screen from a stored onboarding flag and the login state, then maps each
 * route of the navigation graph to its screen. The onboarding flag lives in private
 * SharedPreferences. It is read when the host is first composed and written only when onboarding
 * finishes. Signature data passes from the signature screen to the placement screen through the
 * shared SignatureState object, not route arguments, so it has to be filled in before placement is
 * opened.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

// ─── SharedPreferences para onboarding ───────────────────────────────────────

fun hasSeenOnboarding(context: Context): Boolean =
    context.getSharedPreferences("ire_prefs", Context.MODE_PRIVATE)
        .getBoolean("onboarding_done", false)

/**
 * apply() saves in the background, and nothing here sets the flag back to false, so once it is
 * stored onboarding is skipped on every later launch.
 */
fun markOnboardingDone(context: Context) =
    context.getSharedPreferences("ire_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("onboarding_done", true).apply()

// ─── NavGraph Principal ───────────────────────────────────────────────────────

@Composable
fun ConversorNavHost(navController: NavHostController = rememberNavController()) {
    val context = LocalContext.current
    // Si nunca vio el onboarding → empieza ahí, sino → login o home según sesión
    val startRoute = remember { when {
        !hasSeenOnboarding(context) -> Screen.Onboarding.route
        AuthRepository.isLoggedIn() -> Screen.Home.route
        else -> Screen.Login.route
    } }
    NavHost(navController = navController, startDestination = startRoute) {
        composable(Screen.Onboarding.route) {
            OnboardingScreen {
                markOnboardingDone(context)
                navController.navigate(Screen.Login.route) {
                    // Popping onboarding inclusively means Back from Login leaves the app instead
                    // of returning to onboarding.
                    popUpTo(Screen.Onboarding.route) { inclusive = true }
                }
            }
        }
        // These routes hand off to extension functions on the back-stack entry, each given the
        // controller so it can navigate onward.
        composable(Screen.Login.route)    { it.loginDestination(navController) }
        composable(Screen.Home.route)     { it.homeDestination(navController) }
        composable(Screen.Conversion.route) { it.conversionDestination(navController) }
        composable(Screen.History.route)    { it.historyDestination(navController) }
        composable(Screen.Profile.route)    { it.profileDestination(navController) }
        composable(Screen.Premium.route)    { it.premiumDestination(navController) }
        composable(Screen.Support.route)    { it.supportDestination(navController) }
        composable(Screen.Watermark.route)  { it.watermarkDestination(navController) }

        composable(Screen.Ocr.route) {
            OcrScreen(onBack = { navController.popBackStack() })
        }
        composable(Screen.Signature.route) {
            SignatureScreen(
                onBack = {
                    // Vuelve al inicio sin duplicar la pantalla Home
                    navController.navigate(Screen.Home.route) {
                        // inclusive = false keeps the existing Home entry and pops everything
                        // above it, while launchSingleTop stops a second Home being pushed.
                        popUpTo(Screen.Home.route) { inclusive = false }
                        launchSingleTop = true
                    }
                },
                onSignatureReady = { uri, text, color ->
                    SignatureState.uri = uri.toString()
                    SignatureState.text = text
                    SignatureState.colorName = color.name
                    navController.navigate(Screen.SignaturePlacement.createRoute(0))
                }
            )
        }
        composable(Screen.SignaturePlacement.route) {
            // These values are read from SignatureState at composition, so they reflect whatever
            // the signature screen stored last.
            val uri = Uri.parse(SignatureState.uri)
            val text = SignatureState.text
            val colorName = SignatureState.colorName
            // A missing or unknown colour name falls back to BLACK.
            val color = SignatureTextColor.entries.find { it.name == colorName }
                ?: SignatureTextColor.BLACK
            if (SignatureState.uri.isBlank()) {
                // With no stored URI there is nothing to place, so the entry pops itself.
                // LaunchedEffect(Unit) runs the pop once rather than on every recomposition.
                LaunchedEffect(Unit) { navController.popBackStack() }
            } else {
                SignaturePlacementScreen(
                    pdfUri = uri,
                    text = text,
                    color = color,
                    onBack = { navController.popBackStack() },
                )
            }
        }

        composable(Screen.FileViewer.route)    { it.fileViewerDestination(navController) }
        composable(Screen.PdfEditor.route)     { it.pdfEditorDestination(navController) }
        composable(Screen.Batch.route)         { it.batchDestination(navController) }
        composable(Screen.PdfCreator.route)    { it.pdfCreatorDestination(navController) }
    }
}
