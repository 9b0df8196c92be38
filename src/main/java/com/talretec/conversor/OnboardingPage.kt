package com.talretec.conversor

// ── Onboarding / Tutorial ────────────────────────────────────────────────────

internal data class OnboardingPage(val icon: String, val title: String, val subtitle: String)
