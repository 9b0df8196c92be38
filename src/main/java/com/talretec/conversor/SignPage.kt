/*
 * Lists the three choices for which pages get a signature, each with a user-facing label and
 * description.
 */
package com.talretec.conversor

enum class SignPage(val label: String, val description: String) {
    LAST("Última página", "La firma se agrega al final del documento"),
    ALL("Todas las páginas", "La firma aparece en cada página"),
    SPECIFIC("Página específica", "Elegí en qué página va la firma")
}
