/*
 * Reads a PDF from a content Uri through a copy in the cache directory. loadPdfPages renders every
 * page to a bitmap and fills the page, count, loading and error state. loadPdfPageCount only
 * counts the pages, then hands the kept cache file to applyPdfPages on the main thread.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun loadPdfPages(
    context: Context,
    inputUri: Uri,
    totalPages: MutableState<Int>,
    pages: MutableState<List<Bitmap>>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    // PdfRenderer needs a file descriptor, so the content is copied to a cache file first
    val tempFile = File(context.cacheDir, "placement_${System.currentTimeMillis()}.pdf")
    var pfd: ParcelFileDescriptor? = null
    var renderer: PdfRenderer? = null
    try {
        // If openInputStream returns null, the !! throws here, and the failure is reported through
        // errorMsg like any other error.
        context.contentResolver.openInputStream(inputUri)!!.use { inputStream ->
            FileOutputStream(tempFile).use { inputStream.copyTo(it) }
        }

        pfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd)
        // The count is published before rendering starts, so it stays set even if a later page
        // fails.
        totalPages.value = renderer.pageCount

        // Pages are rendered at twice their size on a white background
        val bitmaps = (0 until renderer.pageCount).map { i ->
            renderer.openPage(i).use { page ->
                val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(android.graphics.Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        }

        pages.value = bitmaps
        isLoading.value = false
    } catch (e: Exception) {
        errorMsg.value = "Error al cargar el PDF: ${e.message}"
        isLoading.value = false
    } finally {
        // Released whether or not every page rendered.
        renderer?.close()
        pfd?.close()
        tempFile.delete()
    }
}

internal suspend fun loadPdfPageCount(
    context: Context,
    uri: Uri,
    tempInputFileState: MutableState<File?>,
    totalPagesState: MutableState<Int>
) {
    try {
        // Unlike loadPdfPages, this function does not delete the cache file; it is passed on
        // through applyPdfPages.
        val tempFile = File(context.cacheDir, "wm_src_${System.currentTimeMillis()}.pdf")
        // If the stream is null, nothing is copied and opening the descriptor below fails. Because
        // every exception is caught and ignored, both states are then left unchanged.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }
        // The descriptor is closed also when the renderer cannot open the file.
        val pageCount = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer -> renderer.pageCount }
        }
        withContext(Dispatchers.Main) {
            applyPdfPages(tempFile, pageCount, tempInputFileState, totalPagesState)
        }
    } catch (_: Exception) {}
}
