/*
 * Holds one bottom navigation entry's label, icon and route strings.
 */
package com.talretec.conversor

data class BottomNavItem(val label: String, val icon: String, val route: String)
