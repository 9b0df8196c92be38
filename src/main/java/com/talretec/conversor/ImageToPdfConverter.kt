/*
 * Builds one PDF from one or more image URIs with iText, one page per image in list order, each
 * page sized to its image. Any unreadable URI or exception aborts the whole conversion, and the
 * finally block deletes the partial file whenever the PdfDocument was not closed.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Image
import java.io.FileOutputStream

object ImageToPdfConverter {

    fun convert(context: Context, uris: List<Uri>): ConversionResult {
        return try {
            if (uris.isEmpty()) return ConversionResult.Error("No se seleccionaron imágenes")

            val outputFile = FileHelper.createOutputFile(context, "convertido",
                "${System.currentTimeMillis()}.pdf")
            val writer = PdfWriter(FileOutputStream(outputFile))
            val pdf = PdfDocument(writer)
            val document = Document(pdf)

            try {
                // The elvis return exits convert itself, not just the lambda; the finally block
                // still runs and deletes the partial file.
                uris.forEach { uri ->
                    val inputStream = context.contentResolver.openInputStream(uri)
                        ?: return ConversionResult.Error("No se pudo abrir la imagen")
                    val bytes = inputStream.use { it.readBytes() }
                    val imageData = ImageDataFactory.create(bytes)
                    val image = Image(imageData)

                    // Ajustar el tamaño de la página al de la imagen
                    val width = image.imageWidth
                    val height = image.imageHeight
                    // The image's own dimensions become the page size, so an 800 by 600 image
                    // fills an 800 by 600 page.
                    val pageSize = PageSize(width, height)

                    pdf.addNewPage(pageSize)

                    image.scaleToFit(width, height)
                    // numberOfPages is the index of the page just added, e.g. 3 for the third
                    // image, so each image is pinned to its own page.
                    image.setFixedPosition(pdf.numberOfPages, 0f, 0f)
                    document.add(image)
                }

                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdf.isClosed) {
                    writer.close()
                    outputFile.delete()
                }
            }
            ConversionResult.Success(outputFile)

        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir la imagen")
        }
    }

    // Sobrecarga para una sola imagen
    fun convert(context: Context, uri: Uri): ConversionResult {
        return convert(context, listOf(uri))
    }
}
