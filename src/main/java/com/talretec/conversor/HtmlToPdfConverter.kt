/*
 * Converts an HTML file from a content URI into a plain-text PDF with iText and reports the
 * outcome as a ConversionResult instead of throwing. A chain of regex replacements cuts the HTML
 * down to text lines, with headings tagged by a marker prefix, and each line becomes one
 * Paragraph. The output file is kept only if document.close() ran; otherwise the finally block
 * deletes it.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Paragraph
import java.io.FileOutputStream

object HtmlToPdfConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            // Leer contenido del HTML
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")
            val htmlContent = inputStream.use { it.bufferedReader().readText() }

            if (htmlContent.isBlank()) {
                return ConversionResult.Error("El archivo HTML está vacío")
            }

            // Preparar PDF
            val outputFile = FileHelper.createOutputFile(context, "convertido",
                "${System.currentTimeMillis()}.pdf")
            val writer = PdfWriter(FileOutputStream(outputFile))
            val pdf = PdfDocument(writer)
            val document = Document(pdf)

            // Without DOT_ALL, the h, p and li patterns only match an element opened and closed on
            // one line; other elements lose their tags in the generic strip but keep their text.
            // Example: "<h2> Intro </h2>" becomes the line "__HEADING__Intro", printed bold at
            // 16pt as "Intro".
            try {
                // Limpiar HTML y extraer texto
                val text = htmlContent
                    // Eliminar bloques head, style y script completos
                    .replace(Regex("<head[^>]*>[\\s\\S]*?</head>", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("<style[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("<script[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
                    // Marcar headings para escribirlos en negrita
                    .replace(Regex("<h[1-6][^>]*>(.*?)</h[1-6]>")) { "\n__HEADING__${it.groupValues[1].trim()}\n" }
                    // Convertir párrafos a líneas separadas
                    .replace(Regex("<p[^>]*>(.*?)</p>")) { "${it.groupValues[1].trim()}\n" }
                    // Convertir br a salto de línea
                    .replace(Regex("<br\\s*/?>"), "\n")
                    // Convertir listas
                    .replace(Regex("<li[^>]*>(.*?)</li>")) { "• ${it.groupValues[1].trim()}\n" }
                    // Eliminar todas las demás etiquetas HTML
                    .replace(Regex("<[^>]+>"), "")
                    // Decodificar entidades HTML básicas
                    // "&amp;" goes last, so each entity is decoded once: "&amp;lt;" gives "&lt;".
                    .replace("&nbsp;", " ")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&amp;", "&")
                    .trim()

                // Escribir al PDF línea por línea
                text.lines().forEach { line ->
                    val trimmed = line.trim()
                    // A heading whose text is empty after the prefix is dropped instead of
                    // producing an empty bold paragraph.
                    if (trimmed.startsWith("__HEADING__")) {
                        val headingText = trimmed.removePrefix("__HEADING__")
                        if (headingText.isNotBlank()) {
                            document.add(
                                Paragraph(headingText)
                                    .setBold()
                                    .setFontSize(16f)
                                    .setMarginTop(10f)
                                    .setMarginBottom(6f)
                            )
                        }
                    } else if (trimmed.isBlank()) {
                        // Blank lines, for example between paragraphs, become a single-space
                        // paragraph so the vertical gap survives in the PDF.
                        document.add(Paragraph(" ").setMarginBottom(2f))
                    } else {
                        document.add(
                            Paragraph(trimmed)
                                .setFontSize(11f)
                                .setMarginBottom(4f)
                        )
                    }
                }

                // Closing here marks pdf as closed, which is what tells the finally block to keep
                // the file.
                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdf.isClosed) {
                    // On an exception, or any exit before close, the writer is closed to release
                    // the file handle before the file is deleted.
                    writer.close()
                    outputFile.delete()
                }
            }
            ConversionResult.Success(outputFile)

        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic Spanish text.
            ConversionResult.Error(e.message ?: "Error al convertir el HTML")
        }
    }
}
