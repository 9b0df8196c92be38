/*
 * Reads a PowerPoint file from a content URI with Apache POI and writes its slides into a new PDF
 * with iText, returning a ConversionResult. Each slide starts on a new page and gets an optional
 * centred title, a grey slide-number line, then its text shapes and tables in shape order; other
 * shape kinds are skipped. Any exception becomes an Error result, and a conversion that does not
 * finish deletes its output file.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.kernel.colors.ColorConstants
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.AreaBreak
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.UnitValue
import java.io.FileOutputStream
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape

object PptxToPdfConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // use closes the input stream as soon as the slideshow has been built from it.
            val pptx = inputStream.use { XMLSlideShow(it) }
            // The file name is the current time in milliseconds plus the .pdf extension.
            val outputFile = FileHelper.createOutputFile(context, "convertido", "${System.currentTimeMillis()}.pdf")
            val pdfWriter = PdfWriter(FileOutputStream(outputFile))
            val pdfDoc = PdfDocument(pdfWriter)
            val document = Document(pdfDoc)

            try {
                // A page break goes before every slide except the first, so the PDF has no blank
                // leading page.
                pptx.slides.forEachIndexed { index, slide ->
                    if (index > 0) document.add(AreaBreak())

                    // Título de la diapositiva
                    val title = slide.title
                    // A null or blank title adds no heading, but the slide-number line is still
                    // written.
                    if (!title.isNullOrBlank()) {
                        document.add(Paragraph(title)
                            .setBold()
                            .setFontSize(18f)
                            .setMarginBottom(12f)
                            .setTextAlignment(TextAlignment.CENTER))
                    }

                    // Número de diapositiva
                    document.add(Paragraph("— Diapositiva ${index + 1} —")
                        .setFontSize(9f)
                        .setFontColor(ColorConstants.GRAY)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setMarginBottom(16f))

                    // Contenido de texto de cada shape
                    slide.shapes.forEach { shape ->
                        when (shape) {
                            is XSLFTextShape -> {
                                val text = shape.text?.trim()
                                // Text equal to the slide title is skipped so the title is not
                                // printed twice.
                                if (!text.isNullOrBlank() && text != title) {
                                    // Bold and size come only from the first run of the first
                                    // paragraph and are applied to the whole shape's text.
                                    val isBold = shape.textParagraphs.firstOrNull()
                                        ?.textRuns?.firstOrNull()?.isBold ?: false
                                    // A missing size falls back to 12, then is clamped, so 40
                                    // becomes 24 and 6 becomes 8.
                                    val fontSize = (shape.textParagraphs.firstOrNull()
                                        ?.textRuns?.firstOrNull()?.fontSize ?: 12.0).toFloat()
                                        .coerceIn(8f, 24f)

                                    val p = Paragraph(text).setFontSize(fontSize)
                                    if (isBold) p.setBold()
                                    document.add(p.setMarginBottom(6f))
                                }
                            }
                            is XSLFTable -> {
                                val cols = shape.numberOfColumns
                                if (cols > 0) {
                                    // Cells are added in reading order and iText starts a new row
                                    // after every cols cells, so a 2×3 table takes six addCell
                                    // calls.
                                    val table = Table(cols)
                                    table.setWidth(UnitValue.createPercentValue(100f))

                                    shape.rows.forEach { row ->
                                        row.forEach { cell ->
                                            val pdfCell = Cell()
                                            // A null cell text still adds an empty cell, which
                                            // keeps the following cells in their columns.
                                            pdfCell.add(Paragraph(cell.text?.trim() ?: "").setFontSize(10f))
                                            table.addCell(pdfCell)
                                        }
                                    }
                                    document.add(table)
                                }
                            }
                        }
                    }
                }

                // Closing the document also closes the PdfDocument and writer; isClosed is then
                // true, so the finally block keeps the file.
                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdfDoc.isClosed) {
                    // The writer is closed first to release the file before it is deleted.
                    pdfWriter.close()
                    outputFile.delete()
                }
                // The slideshow is closed whether or not the PDF was finished.
                pptx.close()
            }

            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            // When the exception has no message, a fixed Spanish message is used instead.
            ConversionResult.Error(e.message ?: "Error al convertir el PowerPoint")
        }
    }
}
