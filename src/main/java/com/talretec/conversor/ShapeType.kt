/*
 * Lists three drawable shape kinds, each with a display label and an icon glyph.
 */
package com.talretec.conversor

enum class ShapeType(val label: String, val icon: String) {
    RECT("Rect.", "⬜"),
    CIRCLE("Círculo", "⭕"),
    LINE("Línea", "╱")
}
