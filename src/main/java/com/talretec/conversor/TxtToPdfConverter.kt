/*
 * Reads a text file from a content Uri as UTF-8 and writes it to a new PDF with iText. Each line
 * is styled by simple markup: "#" and "##" lines become bold headings, rows of '-' or '=' become a
 * centered rule, and blank lines become small spacers. The result is Success with the output file,
 * or Error with a message, since any exception is caught and returned as Error.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.properties.TextAlignment
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStreamReader

object TxtToPdfConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // The whole file is read into memory as one string, and use closes the stream even if
            // reading throws.
            val text = inputStream.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText() }

            // Whitespace-only input is rejected before any output file is created.
            if (text.isBlank()) return ConversionResult.Error("El archivo está vacío")

            val outputFile = FileHelper.createOutputFile(
                context,
                "convertido",
                "${System.currentTimeMillis()}.pdf"
            )
            // The writer, the PDF document and the layout document are chained, so closing the
            // layout document closes the other two and completes the file.
            val pdfWriter = PdfWriter(FileOutputStream(outputFile))
            val pdfDoc = PdfDocument(pdfWriter)
            val document = Document(pdfDoc)

            try {
                // Each line becomes one paragraph, and the first matching branch wins, so blank
                // lines never reach the rule check.
                val lines = text.lines()
                for (line in lines) {
                    when {
                        line.isBlank() -> {
                            document.add(Paragraph(" ").setMarginBottom(2f))
                        }
                        // "##" must be tested before "#", which it also starts with
                        line.startsWith("##") -> {
                            val cleanLine = line.removePrefix("##").trim()
                            document.add(Paragraph(cleanLine)
                                .setBold().setFontSize(13f).setMarginBottom(4f)
                                .setMarginTop(8f))
                        }
                        line.startsWith("#") -> {
                            val cleanLine = line.removePrefix("#").trim()
                            document.add(Paragraph(cleanLine)
                                .setBold().setFontSize(16f).setMarginBottom(6f)
                                .setMarginTop(10f))
                        }
                        // A line must be longer than three characters, all '-' or '='. So "----"
                        // or "-=-=" becomes a 60-character rule, while "---" stays plain text.
                        line.all { it == '-' || it == '=' } && line.length > 3 -> {
                            document.add(Paragraph("─".repeat(60))
                                .setFontSize(8f)
                                .setTextAlignment(TextAlignment.CENTER)
                                .setMarginBottom(4f))
                        }
                        else -> {
                            document.add(Paragraph(line)
                                .setFontSize(11f).setMarginBottom(2f))
                        }
                    }
                }

                // Once this runs, the PDF is closed and the finally block keeps the file. If any
                // add threw, the document stays open and the exception still reaches the outer
                // catch.
                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdfDoc.isClosed) {
                    pdfWriter.close()
                    outputFile.delete()
                }
            }
            ConversionResult.Success(outputFile)

        } catch (e: Exception) {
            // An exception without a message falls back to a generic text.
            ConversionResult.Error(e.message ?: "Error al convertir el texto")
        }
    }
}
