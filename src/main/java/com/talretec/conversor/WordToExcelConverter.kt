/*
 * Reads a Word document from a content URI with Apache POI and builds an Excel workbook from it.
 * The first sheet gets a bold title row, then one row per non-blank paragraph in column A. Each
 * Word table becomes its own sheet, named by its position, with cells copied by position and the
 * first row in bold. The workbook is saved through FileHelper and returned as a ConversionResult.
 * Any exception becomes an Error.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import java.io.FileOutputStream
import java.io.InputStream
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Conversor de Word a Excel usando Apache POI
 */
object WordToExcelConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            // If the resolver gives no stream, this returns an Error before any POI object exists,
            // so nothing needs closing.
            val inputStream: InputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // The stream is closed as soon as parsing ends, and the paragraphs and tables are read
            // later from the parsed document.
            val doc = inputStream.use { XWPFDocument(it) }
            val workbook = XSSFWorkbook()
            // The finally block closes both documents whether saving succeeds or throws, and the
            // outer catch then maps the failure.
            try {
                val sheet = workbook.createSheet("Contenido")

                // The counter grows only when a row is created, so blank paragraphs leave no gaps:
                // paragraphs "A", "", "B" land on rows 1 and 2 under the title at row 0.
                var rowIdx = 0

                // Estilos
                val bold = workbook.createCellStyle()
                // This bold style is used only by the title cell, while later bold cells each
                // build their own.
                val boldFont = workbook.createFont()
                boldFont.bold = true
                bold.setFont(boldFont)

                // Encabezado
                val headerRow = sheet.createRow(rowIdx++)
                val headerCell = headerRow.createCell(0)
                headerCell.setCellValue("Documento Word convertido a Excel")
                headerCell.cellStyle = bold

                // Párrafos del documento
                for (paragraph in doc.paragraphs) {
                    // Trimming comes before the blank check, so paragraphs holding only whitespace
                    // are skipped.
                    val text = paragraph.text.trim()
                    if (text.isNotBlank()) {
                        val row = sheet.createRow(rowIdx++)
                        val cell = row.createCell(0)
                        cell.setCellValue(text)
                        // Negrita si el estilo es de título o algún fragmento está en negrita
                    val isHeading = paragraph.style?.contains("Heading", ignoreCase = true) == true
                    // A null style counts as not a heading, and one bold run is enough to bold the
                    // whole cell.
                    if (isHeading || paragraph.runs.any { it.isBold }) {
                            val style = workbook.createCellStyle()
                            val font = workbook.createFont()
                            font.bold = true
                            style.setFont(font)
                            cell.cellStyle = style
                        }
                    }
                }

                // Tablas del documento
                doc.tables.forEachIndexed { tableIndex, table ->
                    val tableSheet = workbook.createSheet("Tabla ${tableIndex + 1}")
                    // This rowIdx shadows the outer counter, so every table sheet starts at row 0
                    // whatever the paragraph count.
                    table.rows.forEachIndexed { rowIdx, row ->
                        val excelRow = tableSheet.createRow(rowIdx)
                        row.tableCells.forEachIndexed { cellIdx, cell ->
                            val excelCell = excelRow.createCell(cellIdx)
                            excelCell.setCellValue(cell.text.trim())
                            // Only the first table row is treated as a header and bolded, with a
                            // new style and font per cell.
                            if (rowIdx == 0) {
                                val boldStyle = workbook.createCellStyle()
                                val boldFont = workbook.createFont()
                                boldFont.bold = true
                                boldStyle.setFont(boldFont)
                                excelCell.cellStyle = boldStyle
                            }
                        }
                    }
                    // Auto-tamaño columnas
                    if (table.rows.isNotEmpty()) {
                        // The column count comes from the first row only, so extra cells in longer
                        // rows keep the default width.
                        // Autosizing measures text with java.awt font classes, which Android lacks;
                        // there the columns keep their default width, here and below.
                        try {
                            for (col in 0 until table.rows[0].tableCells.size) {
                                tableSheet.autoSizeColumn(col)
                            }
                        } catch (e: LinkageError) {}
                    }
                }

                // Auto-tamaño
                try { sheet.autoSizeColumn(0) } catch (e: LinkageError) {}

                // Guardar
                val outputFile = FileHelper.createOutputFile(context, "convertido", "xlsx")
                // The whole workbook is written before Success is built, and use closes the stream
                // even if writing throws.
                FileOutputStream(outputFile).use { workbook.write(it) }

                ConversionResult.Success(outputFile)
            } finally {
                workbook.close()
                doc.close()
            }
        } catch (e: Exception) {
            // If the exception carries no message, a fixed Spanish text is used instead.
            ConversionResult.Error(e.message ?: "Error al convertir Word a Excel")
        }
    }
}
