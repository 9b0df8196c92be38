/*
 * Opens a PDF file read-only and renders every page into its own bitmap. It then publishes the
 * page count and the bitmaps through shared state. On any exception it writes a message to
 * errorMsg instead, and both paths clear isLoading.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import java.io.File

class PdfPageLoader(
    private val inputFile: File,
    private val totalPages: MutableState<Int>,
    private val pages: MutableState<List<Bitmap>>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>
) {
    fun load() {
        var fd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        try {
            fd = ParcelFileDescriptor.open(inputFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(fd)
            // The count is published before rendering, so it stays set even if a later page fails.
            totalPages.value = renderer.pageCount
            val bitmaps = mutableListOf<Bitmap>()
            // PdfRenderer allows only one open page at a time, and use closes each page before the
            // next one opens.
            for (i in 0 until renderer.pageCount) renderer.openPage(i).use { page ->
                // Each page is rendered at twice its size on a white background
                val bmp = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(android.graphics.Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmaps.add(bmp)
            }
            // Pages are published only after all of them have rendered, so a failure part way
            // leaves pages unchanged.
            pages.value = bitmaps
            isLoading.value = false
        } catch (e: Exception) {
            // e.message may be null, which yields "Error: null".
            errorMsg.value = "Error: ${e.message}"
            isLoading.value = false
        } finally {
            // The page, renderer and descriptor are released whether or not every page rendered.
            renderer?.close()
            // The renderer is closed before the descriptor it reads from.
            fd?.close()
        }
    }
}
