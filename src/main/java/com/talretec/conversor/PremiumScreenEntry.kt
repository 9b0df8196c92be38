/*
 * Adapts the premium screen to a navigation destination, wiring its back action to pop the back
 * stack.
 */
package com.talretec.conversor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Holds the controller so each invocation can reuse it for the back action.
 */
class PremiumScreenEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController so recompositions reuse one lambda; the declared Unit type
        // drops popBackStack's Boolean result.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PremiumScreen(onBack = onBack)
    }
}
