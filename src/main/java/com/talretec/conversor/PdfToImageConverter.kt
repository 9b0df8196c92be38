package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream

object PdfToImageConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // PdfRenderer needs a seekable file descriptor, hence the copy to a cache file. The copy
            // is deleted, and the renderer and its descriptor closed, also when copying or rendering
            // fails.
            val tempFile = File(context.cacheDir, "pdf_temp_${System.currentTimeMillis()}.pdf")
            try {
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.use { it.copyTo(outputStream) }
                }

                val fileDescriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
                fileDescriptor.use { PdfRenderer(fileDescriptor).use { renderer ->
                    // The timestamp gives each call its own directory, so page file names can repeat
                    // across calls.
                    val outputDir = File(context.cacheDir, "pdf_images_${System.currentTimeMillis()}")
                    outputDir.mkdirs()

                    val images = mutableListOf<File>()

                    for (i in 0 until renderer.pageCount) {
                        val page = renderer.openPage(i)
                        // Double scale: a 612×792 page becomes a 1224×1584 bitmap. It is white first, as
                        // the renderer leaves unpainted areas transparent, which JPEG turns black.
                        val bitmap = Bitmap.createBitmap(
                            page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888
                        )
                        bitmap.eraseColor(Color.WHITE)
                        // The page is closed before the renderer also when rendering fails.
                        try {
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        } finally {
                            page.close()
                        }

                        val imageFile = File(outputDir, "pagina_${i + 1}.jpg")
                        FileOutputStream(imageFile).use { fos ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                        }
                        bitmap.recycle()

                        images.add(imageFile)
                    }

                    // A PDF with zero pages yields an error.
                    if (images.isEmpty()) {
                        ConversionResult.Error("No se generaron imágenes")
                    } else {
                        // Only the first page's file is returned. The other pages stay in outputDir.
                        ConversionResult.Success(images.first())
                    }
                } }
            } finally {
                tempFile.delete()
            }
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir el PDF")
        }
    }
}
