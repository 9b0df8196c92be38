/*
 * Lists watermark colors, each with an RGB hex string without '#' and a display label.
 */
package com.talretec.conversor

enum class WatermarkColor(val hex: String, val label: String) {
    GRAY("808080", "Gris"),
    RED("FF0000", "Rojo"),
    BLUE("0000FF", "Azul"),
    BLACK("000000", "Negro"),
    ORANGE("FF6B00", "Naranja")
}
