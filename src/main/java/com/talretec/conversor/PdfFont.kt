/*
 * Lists the selectable fonts, each pairing a short on-screen label with the Compose font family
 * that renders it.
 */
package com.talretec.conversor

import androidx.compose.ui.text.font.FontFamily

// ── Data model ───────────────────────────────────────────────────────────────

enum class PdfFont(val label: String, val family: FontFamily) {
    DEFAULT("Normal", FontFamily.Default),
    SERIF("Serif", FontFamily.Serif),
    MONOSPACE("Mono", FontFamily.Monospace),
    SANSSERIF("Sans", FontFamily.SansSerif)
}
