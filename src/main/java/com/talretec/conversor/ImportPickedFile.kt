/*
 * Copies a document picked through a content URI into a new output file and records it in the
 * conversion history. It then reports the result on the main thread through importSucceeded or
 * importFailed. Any exception from the permission, query, copy or save steps reaches the single
 * catch.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedFile(
    context: Context,
    uri: Uri,
    importMsg: MutableState<String?>,
    items: MutableState<List<ConversionItem>>,
    isImporting: MutableState<Boolean>
) {
    try {
        context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        var name: String? = null
        cursor?.use {
            val idx = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && idx >= 0) name = it.getString(idx)
        }
        // With no display name from the provider, a timestamped name is used.
        val displayName = name ?: "importado_${System.currentTimeMillis()}"
        cursor?.close()
        // Empty when the name has no dot, e.g. "informe.pdf" gives "pdf".
        val ext = displayName.substringAfterLast(".", "")
        val outputFile = FileHelper.createOutputFile(context, "importado", ext)
        // No stream is a failed import, not an empty file.
        (context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException("No se pudo leer $displayName")).use { input ->
            FileOutputStream(outputFile).use { output -> input.copyTo(output) }
        }
        // The history type is the uppercased MIME subtype, e.g. "application/pdf" gives "PDF".
        val tipo = FileHelper.getMimeType(outputFile).substringAfterLast("/").uppercase()
        ConversionHistoryRepository.saveConversion(displayName, tipo, outputFile)
        withContext(Dispatchers.Main) {
            importSucceeded(displayName, importMsg, context, items, isImporting)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { importFailed(e, importMsg, isImporting) }
    }
}
