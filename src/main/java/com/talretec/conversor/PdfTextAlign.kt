/*
 * Alignment choices, each with a label, an icon glyph and the matching Compose TextAlign.
 */
package com.talretec.conversor

import androidx.compose.ui.text.style.TextAlign

enum class PdfTextAlign(val label: String, val icon: String, val compose: TextAlign) {
    LEFT("Izq.", "≡", TextAlign.Left),
    CENTER("Centro", "☰", TextAlign.Center),
    RIGHT("Der.", "≡", TextAlign.Right)
}
