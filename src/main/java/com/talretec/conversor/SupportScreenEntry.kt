/*
 * Adapts the Support route to SupportScreen. The navigation host passes a transition scope and a
 * back-stack entry, and neither is used. Back pops the stack.
 */
package com.talretec.conversor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SupportScreenEntry(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so the same lambda survives recompositions; typing it () -> Unit
        // discards popBackStack's Boolean.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        SupportScreen(onBack = onBack)
    }
}
