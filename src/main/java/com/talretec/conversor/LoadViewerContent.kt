/*
 * Chooses a loader by the file's lowercase extension and sends unknown extensions to a header
 * check. The one ViewerContent that results is written into the given state. An Exception from any
 * loader becomes an Error value, so a failing load still updates the state.
 */
package com.talretec.conversor

import android.util.Log

import androidx.compose.runtime.MutableState

import java.io.File
import java.io.FileInputStream

fun loadViewerContent(file: File, state: MutableState<ViewerContent>) {
    val result = try {
        // Lowercasing lets "Photo.PNG" match "png" and go to loadImage.
        when (file.extension.lowercase()) {
            "pdf" -> loadPdf(file)
            "xlsx", "xls" -> loadExcel(file)
            "pptx" -> loadPptx(file)
            "docx" -> loadDocx(file)
            "txt" -> ViewerContent.TextContent(file.readText())
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> loadImage(file)
            else -> detectByHeader(file)
        }
    } catch (e: Exception) {
        Log.e("FILE_VIEWER", "Error: ${e.message}", e)
        ViewerContent.Error("Error al cargar: ${e.message}")
    }
    state.value = result
}

// Unknown extension: fall back to the PDF magic bytes
private fun detectByHeader(file: File): ViewerContent {
    // Reads at most 4 bytes, and a shorter file is rejected by the size check.
    val header = FileInputStream(file).use { it.readNBytes(4) }
    return if (header.size >= 4 && String(header, Charsets.UTF_8) == "%PDF") loadPdf(file)
    else ViewerContent.Error("Formato no soportado (${file.extension})")
}
