/*
 * Builds a PowerPoint deck from a spreadsheet read through a content URI, with one slide per sheet
 * holding a bold title text box and a table of the sheet's cell text. convert sizes each table
 * from the widest row and from lastRowNum, fills it row by row with text from getCellValue, and
 * requests the output file only after all slides exist. setShapePosition places shapes by writing
 * their XML transform in points converted to EMUs. Once the presentation is created, it and the
 * workbook are closed whether or not writing succeeds, and any exception becomes
 * ConversionResult.Error.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFShape
import org.openxmlformats.schemas.presentationml.x2006.main.CTGraphicalObjectFrame
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape

object ExcelToPptxConverter {

    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            val workbook = inputStream.use { WorkbookFactory.create(it) }
            val ppt = XMLSlideShow()

            try {
                for (i in 0 until workbook.numberOfSheets) {
                    val sheet = workbook.getSheetAt(i)
                    val slide = ppt.createSlide()

                    // Título en la diapositiva
                    val titleShape = slide.createTextBox()
                    // Positions are in points: this box starts 40 pt from the left and 15 pt from
                    // the top, and is 860 pt wide and 70 pt tall.
                    titleShape.setShapePosition(40, 15, 860, 70)
                    // Emptying the new box first makes the sheet name its only paragraph.
                    titleShape.clearText()
                    val titlePara = titleShape.addNewTextParagraph()
                    val titleRun = titlePara.addNewTextRun()
                    titleRun.setText(sheet.sheetName)
                    titleRun.fontSize = 22.0
                    titleRun.isBold = true

                    // Calcular columnas máximas
                    var maxCols = 0
                    // lastCellNum is one past the last cell index, and a row with no cells reports
                    // -1, so such rows never widen the table.
                    sheet.forEach { row ->
                        if (row.lastCellNum > maxCols) maxCols = row.lastCellNum.toInt()
                    }
                    if (maxCols == 0) maxCols = 1

                    // lastRowNum is zero-based, so a sheet whose last row is row 10 gives 11 table
                    // rows; the floor of 1 keeps createTable from getting a count below one.
                    val rowCount = (sheet.lastRowNum + 1).coerceAtLeast(1)
                    if (rowCount == 0 || maxCols == 0) continue

                    val table = slide.createTable(rowCount, maxCols)
                    table.setShapePosition(40, 100, 860, 460)

                    // rowIndex counts existing rows, not rowNum: with rows only at 0 and 5, row 5
                    // fills table row 1 and table rows 2 to 5 stay empty. The index cannot exceed
                    // the table, since a sheet holds at most lastRowNum + 1 rows.
                    sheet.forEachIndexed { rowIndex, row ->
                        for (colIndex in 0 until maxCols) {
                            val cell = row?.getCell(colIndex)
                            val cellValue = getCellValue(cell)
                            val tableCell = table.getCell(rowIndex, colIndex)
                            tableCell.clearText()
                            val para = tableCell.addNewTextParagraph()
                            val run = para.addNewTextRun()
                            run.setText(cellValue)
                            run.fontSize = 10.0
                            // Bold goes to whichever row is filled first, even when the sheet's
                            // row 0 is absent.
                            if (rowIndex == 0) run.isBold = true
                        }
                    }
                }

                // The file is requested only after every slide is built, so a failure while
                // reading sheets happens before any output file is asked for.
                val outputFile = FileHelper.createOutputFile(context, "convertido", "pptx")
                FileOutputStream(outputFile).use { ppt.write(it) }

                ConversionResult.Success(outputFile)
            } finally {
                // The Success value is already computed when this runs, and both objects are also
                // released when an exception escapes.
                ppt.close()
                workbook.close()
            }
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir Excel a PowerPoint")
        }
    }

    /**
     * Writes offset and size into the shape's spPr transform, or a table's graphic frame transform.
     * Shapes whose XML is neither a CTShape nor a graphic frame keep their position unchanged.
     */
    private fun XSLFShape.setShapePosition(x: Int, y: Int, width: Int, height: Int) {
        val xmlObj = this.xmlObject ?: return
        // A failed read leaves spPr null, so the graphic-frame branch or the early return below
        // decides the outcome.
        val spPr = try {
            (xmlObj as? CTShape)?.spPr
        } catch (e: Exception) {
            // Ignorar si no se puede leer la posición en este tipo de forma
            null
        }
        // A table's graphic frame is tried first, then a plain shape's spPr; whichever matches
        // gets an xfrm created if it has none.
        val xfrm = (xmlObj as? CTGraphicalObjectFrame)?.let { it.xfrm ?: it.addNewXfrm() }
            ?: spPr?.let { it.xfrm ?: it.addNewXfrm() } ?: return
        val off = xfrm.off ?: xfrm.addNewOff()
        val ext = xfrm.ext ?: xfrm.addNewExt()
        // One point is 12700 EMUs, so x = 40 becomes 508000 and a width of 860 becomes 10922000;
        // both products still fit in an Int before widening.
        off.x = (x * 12700).toLong()
        off.y = (y * 12700).toLong()
        ext.cx = (width * 12700).toLong()
        ext.cy = (height * 12700).toLong()
    }

    /**
     * Whole numbers drop .0 (4.0 prints as 4). Formula cells try the cached text, then the cached
     * number left unformatted (4.0 stays 4.0), then give an empty string.
     */
    private fun getCellValue(cell: Cell?): String {
        if (cell == null) return ""
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> {
                val n = cell.numericCellValue
                if (n == Math.floor(n)) n.toLong().toString() else n.toString()
            }
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            CellType.FORMULA -> {
                try { cell.stringCellValue } catch (e: Exception) {
                    try { cell.numericCellValue.toString() } catch (ignored: Exception) { "" }
                }
            }
            else -> ""
        }
    }
}
