/*
 * Describes one feature entry: its icon, title and subtitle, and whether it is free.
 */
package com.talretec.conversor

data class PremiumFeature(
    val icon: String,
    val title: String,
    val subtitle: String,
    val free: Boolean = false
)
