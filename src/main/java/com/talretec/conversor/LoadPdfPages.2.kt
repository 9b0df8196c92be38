package com.talretec.conversor

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPdfPages(
    context: Context,
    uri: Uri,
    tempInputFileState: MutableState<File?>,
    totalPagesState: MutableState<Int>
) {
    try {
        // PdfRenderer needs a seekable file descriptor, so the content is first copied into the
        // cache. The timestamp keeps each load's file name distinct.
        val tmp = File(context.cacheDir, "wm_src_${System.currentTimeMillis()}.pdf")
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(tmp).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        val pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(pfd)
        val pages = renderer.pageCount
        renderer.close()
        pfd.close()
        // Both states are written on the main thread. If copying or opening throws, neither state
        // changes.
        withContext(Dispatchers.Main) {
            applyPdfPages(tmp, pages, tempInputFileState, totalPagesState)
        }
    } catch (_: Exception) {}
}
