/*
 * Turns a spreadsheet read from a content URI into a PDF that holds one titled, full-width table
 * per sheet, with a page break between sheets. convert opens the stream and lets Apache POI parse
 * the workbook. It then walks each sheet twice: once to find the widest row, and once to add one
 * table cell per column for every existing row, taking the text from getCellValue. The PDF file is
 * kept only when document.close() is reached. Any exception is returned as ConversionResult.Error
 * carrying its message instead of being thrown.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.AreaBreak
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.UnitValue
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.WorkbookFactory

object ExcelToPdfConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            // A null stream ends the conversion with an Error before any output file is requested.
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            // use closes the source stream as soon as POI has built the workbook, so nothing reads
            // from it while the PDF is being written.
            val workbook = inputStream.use { WorkbookFactory.create(it) }
            val outputFile = FileHelper.createOutputFile(context, "convertido",
                "${System.currentTimeMillis()}.pdf")

            val writer = PdfWriter(FileOutputStream(outputFile))
            val pdfDocument = PdfDocument(writer)
            val document = Document(pdfDocument)

            try {
                for (sheetIndex in 0 until workbook.numberOfSheets) {
                    val sheet = workbook.getSheetAt(sheetIndex)

                    // Título de hoja
                    document.add(
                        Paragraph(sheet.sheetName)
                            .setBold()
                            .setFontSize(14f)
                            .setMarginBottom(8f)
                    )

                    // Calcular máximo de columnas
                    var maxCols = 0
                    // lastCellNum is one past the last cell index, so a row whose last cell is in
                    // column C gives 3; a row with no cells reports -1 and never raises the
                    // maximum.
                    sheet.forEach { row ->
                        if (row.lastCellNum > maxCols) maxCols = row.lastCellNum.toInt()
                    }
                    // An empty sheet still gets a one-column table, so Table is never built with
                    // zero columns; no cells are added to it.
                    if (maxCols == 0) maxCols = 1

                    val table = Table(maxCols)
                    table.setWidth(UnitValue.createPercentValue(100f))
                    table.setMarginBottom(20f)

                    // Only rows that exist are visited, and each adds exactly maxCols cells so the
                    // table stays rectangular: a row with lastCellNum 2 under maxCols 4 ends with
                    // two empty cells.
                    sheet.forEach { row ->
                        for (colIndex in 0 until maxCols) {
                            val cell = row.getCell(colIndex)
                            val cellValue = getCellValue(cell)
                            // Header styling follows the sheet's own row 0; if that row is absent,
                            // no row is bold.
                            val isHeader = row.rowNum == 0

                            val itextCell = com.itextpdf.layout.element.Cell()
                                .add(
                                    Paragraph(cellValue)
                                        .setFontSize(9f)
                                        .apply { if (isHeader) setBold() }
                                )
                                .apply { if (isHeader) setTextAlignment(TextAlignment.CENTER) }

                            table.addCell(itextCell)
                        }
                    }

                    document.add(table)

                    // Breaks go only between sheets, so the document does not end with a blank
                    // page.
                    if (sheetIndex < workbook.numberOfSheets - 1) {
                        document.add(AreaBreak())
                    }
                }

                // Closing the Document also closes the PdfDocument and flushes the file; the
                // finally block uses isClosed to tell this path from a failure.
                document.close()
            } finally {
                // A failed conversion leaves no partial PDF behind.
                if (!pdfDocument.isClosed) {
                    writer.close()
                    outputFile.delete()
                }
                workbook.close()
            }
            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir el Excel")
        }
    }

    /**
     * Renders a cell as plain text; absent cells and types not listed, such as blank or error,
     * become an empty string.
     */
    private fun getCellValue(cell: Cell?): String {
        if (cell == null) return ""
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> {
                val num = cell.numericCellValue
                // Whole numbers lose the trailing .0: 3.0 prints as 3, while 2.5 stays 2.5.
                if (num == Math.floor(num)) num.toLong().toString() else num.toString()
            }
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            CellType.FORMULA -> {
                // POI throws when the cached formula result is not text, so a numeric result falls
                // through to the numeric read, which keeps Double formatting (3.0 stays 3.0); a
                // result readable as neither gives an empty string.
                try {
                    cell.stringCellValue
                } catch (e: Exception) {
                    try {
                        cell.numericCellValue.toString()
                    } catch (ignored: Exception) {
                        ""
                    }
                }
            }
            else -> ""
        }
    }
}
