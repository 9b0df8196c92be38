/*
 * Eight watermark placements, each with a display label and icon, which applyToFile turns into
 * coordinates and rotation.
 */
package com.talretec.conversor

enum class WatermarkPosition(val label: String, val icon: String) {
    CENTER("Centro", "⊙"),
    DIAGONAL("Diagonal", "╱"),
    DIAGONAL_INV("Diagonal inv.", "╲"),
    GRID("Cuadrícula", "⊞"),
    TOP_LEFT("Sup. izq.", "↖"),
    TOP_RIGHT("Sup. der.", "↗"),
    BOTTOM_LEFT("Inf. izq.", "↙"),
    BOTTOM_RIGHT("Inf. der.", "↘")
}
