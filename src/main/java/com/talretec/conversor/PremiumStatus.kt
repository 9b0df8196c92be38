/*
 * Holds one user's premium fields; the defaults describe a non-premium user with no conversions.
 */
package com.talretec.conversor

data class PremiumStatus(
    val isPremium: Boolean = false,
    val dailyConversions: Int = 0,
    val premiumSince: String = "",
    val premiumUntil: String = ""
)
