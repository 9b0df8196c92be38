/*
 * Reads a PowerPoint file from a content URI with Apache POI and builds an Excel workbook with one
 * sheet per slide, in slide order. Each sheet opens with a bold header row naming the slide.
 * Shapes follow in the slide's shape order: each non-blank line of a text shape gets a row, and
 * each table row gets a row. Other shape kinds, such as pictures or groups, add nothing. Every
 * failure, including a URI that cannot be opened, is returned as ConversionResult.Error instead of
 * thrown.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTableCell
import org.apache.poi.xslf.usermodel.XSLFTextShape
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object PptxToExcelConverter {
    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // The stream is closed once POI has read the package, but the slide show stays open
            // until the finally block.
            val ppt = inputStream.use { XMLSlideShow(it) }
            val workbook = XSSFWorkbook()

            try {
                // A missing or blank title falls back to a 1-based name, so an untitled third
                // slide becomes "Diapositiva 3"; titles are cut to 30 characters before trimming.
                ppt.slides.forEachIndexed { idx, slide ->
                    val sheetName = slide.title?.take(30)?.trim()?.ifBlank { null } ?: "Diapositiva ${idx + 1}"
                    // createSheet rejects a forbidden character or a repeated sheet name, so those are
                    // replaced and a repeated name gets a number: the second "Ventas" is "Ventas (2)".
                    val safeName = WorkbookUtil.createSafeSheetName(sheetName)
                    var uniqueName = safeName
                    var copy = 1
                    // The base is cut to 24 characters so the name plus a suffix such as " (12)"
                    // stays within Excel's 31-character sheet-name limit.
                    while (workbook.getSheet(uniqueName) != null) uniqueName = "${safeName.take(24)} (${++copy})"
                    val sheet = workbook.createSheet(uniqueName)

                    // A new bold font and style are added for every slide and shared by its header
                    // row and the first row of each table.
                    val headerStyle = workbook.createCellStyle().apply {
                        val font = workbook.createFont().apply { bold = true }
                        setFont(font)
                    }

                    var rowNum = 0
                    val infoRow = sheet.createRow(rowNum++)
                    infoRow.createCell(0).apply {
                        setCellValue("Diapositiva ${idx + 1}: $sheetName")
                        cellStyle = headerStyle
                    }
                    // Leaves row 1 empty, so slide content starts at row 2.
                    rowNum++

                    slide.shapes.forEach { shape ->
                        when (shape) {
                            is XSLFTextShape -> {
                                val text = shape.text?.trim() ?: return@forEach
                                if (text.isBlank()) return@forEach
                                // Splitting handles \n, \r\n and \r, and blank lines are skipped,
                                // so "A\n\nB" yields two rows.
                                val lines = text.lines()
                                lines.forEach { line ->
                                    if (line.isNotBlank()) {
                                        val row = sheet.createRow(rowNum++)
                                        row.createCell(0).setCellValue(line)
                                    }
                                }
                            }
                            is XSLFTable -> {
                                // Tables are framed by one empty row above and one below, so a
                                // table after text ending at row 3 starts at row 5.
                                rowNum++
                                shape.rows.forEachIndexed { rowIdx, tableRow ->
                                    val row = sheet.createRow(rowNum++)
                                    tableRow.forEachIndexed { colIdx, cell: XSLFTableCell ->
                                        row.createCell(colIdx).apply {
                                            // A cell with null text still gets a cell holding an
                                            // empty string.
                                            setCellValue(cell.text?.trim() ?: "")
                                            if (rowIdx == 0) cellStyle = headerStyle
                                        }
                                    }
                                }
                                rowNum++
                            }
                        }
                    }

                    // Only column 0 is resized, so extra table columns keep the default width. Autosizing
                    // measures text with java.awt font classes, which Android lacks; there it stays as is.
                    try { sheet.autoSizeColumn(0) } catch (e: LinkageError) {}
                }

                val outputFile = FileHelper.createOutputFile(context, "convertido", "xlsx")
                // The workbook is written only after every slide is processed.
                java.io.FileOutputStream(outputFile).use { workbook.write(it) }
                ConversionResult.Success(outputFile)
            } finally {
                // Both documents are closed even when writing fails; an exception thrown by close
                // is caught by the outer handler.
                workbook.close()
                ppt.close()
            }
        } catch (e: Exception) {
            // A null exception message falls back to a generic Spanish message.
            ConversionResult.Error(e.message ?: "Error al convertir PowerPoint a Excel")
        }
    }
}
