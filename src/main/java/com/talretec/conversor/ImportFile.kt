/*
 * Copies a picked document into app storage, records it in the conversion history and reports the
 * result through two Compose states. Success and failure both end by setting the message and
 * clearing isImporting on the main dispatcher.
 */
package com.talretec.conversor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importFile(context: Context, uri: Uri, importMsg: MutableState<String>, isImporting: MutableState<Boolean>) {
    try {
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Falls back to a timestamped name when the query returns null, the cursor is empty or
        // DISPLAY_NAME is missing.
        val fileName = context.contentResolver
            .query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
            } ?: "importado_${System.currentTimeMillis()}"

        // An empty default means names without a dot give "". For example, "report.final.xlsx"
        // gives "xlsx", and the timestamped fallback name gives "".
        val ext = fileName.substringAfterLast(".", "")
        val outFile = FileHelper.createOutputFile(context, "importado", ext)
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(outFile).use { output -> input.copyTo(output) }
        }

        ConversionHistoryRepository.saveConversion(fileName, ext.uppercase(), outFile)

        // The state writes run on Main because the copy above may be running on a background
        // dispatcher.
        withContext(Dispatchers.Main) {
            importMsg.value = "✅ \"$fileName\" importado"
            isImporting.value = false
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            importMsg.value = "❌ ${e.message}"
            isImporting.value = false
        }
    }
}
