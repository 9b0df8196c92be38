/*
 * Converts a Word document read through a content URI into a PDF, walking its body elements in
 * source order and turning each paragraph into a styled PDF paragraph and each table into a PDF
 * table. Apache POI parses the input, and iText writes the output through a PdfWriter, PdfDocument
 * and Document chain, where closing the Document finishes the file. Any exception is caught and
 * reported as an Error carrying its message.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.UnitValue
import java.io.FileOutputStream
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable

object WordToPdfConverter {

    /**
     * Returns Success with the written file, or Error if the URI cannot be opened or any step
     * throws; the output file is created before any content is written to it.
     */
    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            val doc = input.use { XWPFDocument(it) }
            val outputFile = FileHelper.createOutputFile(context, "convertido", "pdf")
            val writer = PdfWriter(FileOutputStream(outputFile))
            val pdfDoc = PdfDocument(writer)
            val document = Document(pdfDoc)

            try {
                // bodyElements keeps paragraphs and tables interleaved as in the source; any other
                // element kind matches neither branch and is skipped.
                for (element in doc.bodyElements) {
                    when (element) {
                        is XWPFParagraph -> {
                            val text = element.text.trim()
                            if (text.isBlank()) continue

                            // For example, style "Heading2" gives 14 pt bold, a paragraph with any
                            // bold run and no heading style gives 12 pt bold, and everything else
                            // gives 11 pt regular.
                            val isHeading1 = element.style?.contains("Heading1", ignoreCase = true) == true
                                    || element.style == "1"
                            val isHeading2 = element.style?.contains("Heading2", ignoreCase = true) == true
                                    || element.style == "2"
                            // One bold run makes the whole paragraph bold, because the text is
                            // flattened into one string and per-run formatting is not carried
                            // over.
                            val isBold = element.runs.any { it.isBold }

                            val fontSize = when {
                                isHeading1 -> 18f
                                isHeading2 -> 14f
                                isBold -> 12f
                                else -> 11f
                            }

                            val paragraph = Paragraph(text)
                                .setFontSize(fontSize)
                            if (isHeading1 || isHeading2 || isBold) {
                                paragraph.setBold()
                            }
                            document.add(paragraph.setMarginBottom(6f))
                        }
                        is XWPFTable -> {
                            // Table needs a fixed column count, so the widest row, counted in grid
                            // columns, sets it; a table with no rows falls back to 1.
                            val colCount = element.rows.maxOfOrNull { row ->
                                row.tableCells.sumOf { it.ctTc.tcPr?.gridSpan?.`val`?.toInt() ?: 1 }
                            } ?: 1
                            val table = Table(colCount)
                            table.setWidth(UnitValue.createPercentValue(100f))
                            table.setMarginBottom(12f)

                            // Row 0 is treated as a header and set in bold; every cell spans a
                            // single row, and only its column span comes from gridSpan.
                            for ((ri, row) in element.rows.withIndex()) {
                                for (cell in row.tableCells) {
                                    val cellText = cell.text.trim()
                                    val cellParagraph = Paragraph(cellText).setFontSize(9f)
                                    if (ri == 0) cellParagraph.setBold()
                                    // A horizontally merged cell spans its grid columns, so later
                                    // cells keep their columns.
                                    val span = cell.ctTc.tcPr?.gridSpan?.`val`?.toInt() ?: 1
                                    val pdfCell = Cell(1, span).add(cellParagraph)
                                    table.addCell(pdfCell)
                                }
                            }
                            document.add(table)
                        }
                    }
                }

                // Closing the Document also closes the PdfDocument and completes the file, so
                // pdfDoc.isClosed is true and the finally block keeps the output.
                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdfDoc.isClosed) {
                    writer.close()
                    outputFile.delete()
                }
                doc.close()
            }

            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir Word a PDF")
        }
    }
}
