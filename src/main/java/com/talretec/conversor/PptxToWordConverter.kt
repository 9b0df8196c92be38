/*
 * Reads a PowerPoint file from a content URI and builds a Word document with Apache POI, returning
 * a ConversionResult. A fixed heading opens the document. For each slide, a bold "Diapositiva n"
 * line is written, with the slide title appended when present. The slide's text shapes follow, one
 * paragraph per non-blank line, then its tables as Word tables with a bold first row. The document
 * is held in memory and written to a file only after every slide is processed, and both documents
 * are closed in finally.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import java.io.FileOutputStream
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

object PptxToWordConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            val pptx = inputStream.use { XMLSlideShow(it) }
            val wordDoc = XWPFDocument()

            try {
                // Título
                val titlePara = wordDoc.createParagraph()
                titlePara.alignment = ParagraphAlignment.CENTER
                val titleRun = titlePara.createRun()
                titleRun.isBold = true
                titleRun.fontSize = 16
                titleRun.setText("Presentación convertida a Word")
                // An empty paragraph is used as spacing after the heading.
                wordDoc.createParagraph()

                pptx.slides.forEachIndexed { slideIndex, slide ->
                    // Número/título de diapositiva
                    val slideTitle = wordDoc.createParagraph()
                    val slideTitleRun = slideTitle.createRun()
                    slideTitleRun.isBold = true
                    slideTitleRun.fontSize = 14
                    // Slide 3 titled "Ventas" yields "Diapositiva 3: Ventas"; without a title it
                    // yields just "Diapositiva 3".
                    val titleText = "Diapositiva ${slideIndex + 1}" +
                        if (!slide.title.isNullOrBlank()) ": ${slide.title}" else ""
                    slideTitleRun.setText(titleText)

                    // Contenido de texto
                    slide.shapes.forEach { shape ->
                        when (shape) {
                            is XSLFTextShape -> {
                                val text = shape.text?.trim()
                                // Text equal to the slide title is skipped because the title is
                                // already in the heading line.
                                if (!text.isNullOrBlank() && text != slide.title) {
                                    // lines() splits on any line break and blank lines are
                                    // dropped, so no empty paragraphs come from the text.
                                    text.lines().forEach { line ->
                                        if (line.isNotBlank()) {
                                            val p = wordDoc.createParagraph()
                                            val run = p.createRun()
                                            run.fontSize = 11
                                            run.setText(line)
                                        }
                                    }
                                }
                            }
                            is XSLFTable -> {
                                // Convertir tabla PPT → tabla Word
                                val rows = shape.numberOfRows
                                val cols = shape.numberOfColumns
                                // A table with no rows or no columns is left out entirely.
                                if (rows > 0 && cols > 0) {
                                    // The empty paragraph keeps the table apart from the text
                                    // before it.
                                    wordDoc.createParagraph()
                                    // The grid is created at its full size up front, so each cell
                                    // is normally found by index instead of being appended.
                                    val table = wordDoc.createTable(rows, cols)
                                    shape.rows.forEachIndexed { rowIdx, row ->
                                        row.forEachIndexed { colIdx, cell ->
                                            if (colIdx < cols) {
                                                // A new cell is appended only if getCell returns
                                                // null.
                                                val tableCell = table.getRow(rowIdx).getCell(colIdx)
                                                    ?: table.getRow(rowIdx).addNewTableCell()
                                                // The cell's existing paragraph and first run are
                                                // reused, so the text does not land in an extra
                                                // empty paragraph.
                                                val para = tableCell.paragraphs.firstOrNull()
                                                    ?: tableCell.addParagraph()
                                                val run = if (para.runs.isEmpty()) para.createRun()
                                                    else para.runs[0]
                                                run.setText(cell.text?.trim() ?: "")
                                                run.fontSize = 10
                                                // Primera fila en negrita
                                                if (rowIdx == 0) run.isBold = true
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty paragraph separates each slide from the next.
                    wordDoc.createParagraph()
                }

                val outputFile = FileHelper.createOutputFile(context, "convertido", "docx")
                // use closes the output stream once the document has been written.
                FileOutputStream(outputFile).use { wordDoc.write(it) }

                ConversionResult.Success(outputFile)
            } finally {
                // Both documents are closed even when writing fails.
                wordDoc.close()
                pptx.close()
            }
        } catch (e: Exception) {
            // When the exception has no message, a fixed Spanish message is used instead.
            ConversionResult.Error(e.message ?: "Error al convertir PowerPoint a Word")
        }
    }
}
