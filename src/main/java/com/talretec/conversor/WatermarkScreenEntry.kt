/*
 * Connects the watermark route to WatermarkScreen. Back pops the stack, and the Premium callback
 * navigates to the Premium route. The transition scope and back-stack entry that the host passes
 * are not used.
 */
package com.talretec.conversor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class WatermarkScreenEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks are remembered per navController, so they stay the same instances across
        // recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Navigates without launchSingleTop, so repeated taps stack duplicate Premium entries.
        val onPremium: () -> Unit = remember(navController) { { navController.navigate(Screen.Premium.route) } }
        WatermarkScreen(onBack = onBack, onPremiumClick = onPremium)
    }
}
