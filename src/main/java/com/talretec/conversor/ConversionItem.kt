package com.talretec.conversor

/**
 * Representa un elemento del historial de conversiones.
 */
data class ConversionItem(
    val id: String = "",
    val fileName: String = "",
    val fileType: String = "",
    val date: Long = System.currentTimeMillis(),
    val localPath: String = ""
)
