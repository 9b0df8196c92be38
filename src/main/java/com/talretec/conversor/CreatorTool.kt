/*
 * Enumerates the nine creator tools in declaration order, each carrying only a short label and an
 * icon string.
 */
package com.talretec.conversor

/** Herramientas del creador, con etiqueta e icono. */
enum class CreatorTool(val label: String, val icon: String) {
    SELECT("Selec.",  "↖"),
    TEXT  ("Texto",   "T"),
    DRAW  ("Dibujo",  "✏️"),
    RECT  ("Rect.",   "⬜"),
    CIRCLE("Círculo", "⭕"),
    LINE  ("Línea",   "╱"),
    IMAGE ("Imagen",  "🖼️"),
    SIGN  ("Firma",   "✍️"),
    BG    ("Fondo",   "🎨"),
}
