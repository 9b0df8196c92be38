/*
 * Opens a history item's file when invoked as a callback. Existing files the app can show, or with
 * no extension, go to the in-app viewer callback. Other existing files go to an external app
 * through an intent. A missing file is only logged.
 */
package com.talretec.conversor

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

internal class ConversionOpenAction(
    private val item: ConversionItem,
    private val onOpenViewer: (path: String, name: String) -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openItem()
    }

    private fun openItem() {
        val file = File(item.localPath)
        val ext = file.extension
        Log.d("HISTORY", "onOpen: path=${item.localPath} exists=${file.exists()} ext=$ext canView=${FileHelper.canViewInternally(file)}")
        if (file.exists() && FileHelper.canViewInternally(file)) {
            onOpenViewer(item.localPath, item.fileName)
        } else if (file.exists() && ext.isBlank()) {
            onOpenViewer(item.localPath, item.fileName)
        } else if (file.exists()) {
            try {
                context.startActivity(FileHelper.openFileIntent(context, file))
            } catch (e: Exception) {
                // The same intent is retried inside a chooser when the direct start throws.
                context.startActivity(Intent.createChooser(FileHelper.openFileIntent(context, file), "Abrir con"))
            }
        } else {
            Log.w("HISTORY", "Archivo no encontrado: ${item.localPath}")
        }
    }
}
