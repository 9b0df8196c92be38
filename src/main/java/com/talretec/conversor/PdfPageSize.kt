/*
 * Page formats as width and height; each landscape entry swaps its portrait pair, e.g. 595×842
 * becomes 842×595.
 */
package com.talretec.conversor

internal enum class PdfPageSize(val label: String, val w: Float, val h: Float) {
    A4_PORTRAIT("A4 ↕", 595f, 842f),
    A4_LANDSCAPE("A4 ↔", 842f, 595f),
    LETTER_P("Carta ↕", 612f, 792f),
    LETTER_L("Carta ↔", 792f, 612f)
}
