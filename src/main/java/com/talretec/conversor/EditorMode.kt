/*
 * Enumerates the editor modes with label and icon; SHAPE and ERASE share one icon.
 */
package com.talretec.conversor

enum class EditorMode(val label: String, val icon: String) {
    SELECT("Selec.", "↖"),
    TEXT  ("Texto",  "T"),
    DRAW  ("Dibujo", "✏️"),
    SHAPE ("Forma",  "⬜"),
    ERASE ("Borrar", "⬜"),
    IMAGE ("Imagen", "🖼️"),
}
