/*
 * Converts a Word document into a PowerPoint deck in two passes: the non-blank body-level
 * paragraphs are grouped into text slides, then each table gets a slide of its own holding a
 * native table. Tables therefore come after all the text slides, whatever their place in the
 * source. setShapePosition places shapes in points by writing the offset and size into each
 * shape's XML. The deck is written to a new file only after every slide exists, and the finally
 * block closes both POI documents.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import java.io.FileOutputStream
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFShape
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties
import org.openxmlformats.schemas.presentationml.x2006.main.CTGraphicalObjectFrame
import org.openxmlformats.schemas.presentationml.x2006.main.CTShape

object WordToPptxConverter {

    /**
     * Returns Error when the URI cannot be opened, when the document has neither text nor tables,
     * or when any step throws; otherwise returns Success with the .pptx file.
     */
    fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return ConversionResult.Error("No se pudo abrir el archivo")

            val doc = input.use { XWPFDocument(it) }
            val pptx = XMLSlideShow()

            try {
                // doc.paragraphs holds body-level paragraphs only, so text inside table cells is
                // not repeated on the text slides.
                val paragraphs = doc.paragraphs
                    .map { it.text.trim() }
                    .filter { it.isNotBlank() }

                // A document of tables alone still gets its table slides.
                if (paragraphs.isEmpty() && doc.tables.isEmpty()) {
                    // Returning from inside the try still runs the finally block, so both
                    // documents are closed.
                    return ConversionResult.Error("El documento no tiene contenido de texto")
                }

                // ~8 lineas por diapositiva
                val linesPerSlide = 8
                // For example, 19 paragraphs give chunks of 8, 8 and 3; on each slide the first
                // line becomes the title and up to seven remaining lines form the body.
                val chunks = paragraphs.chunked(linesPerSlide)

                for (chunk in chunks) {
                    val slide = pptx.createSlide()

                    // Titulo (primera linea del chunk)
                    val titleShape = slide.createTextBox()
                    setShapePosition(titleShape, x = 40, y = 20, width = 860, height = 80)
                    titleShape.clearText()
                    val titleParagraph = titleShape.addNewTextParagraph()
                    val titleRun = titleParagraph.addNewTextRun()
                    titleRun.setText(chunk.first())
                    titleRun.fontSize = 24.0
                    titleRun.isBold = true

                    // Cuerpo (resto de lineas)
                    if (chunk.size > 1) {
                        val bodyShape = slide.createTextBox()
                        setShapePosition(bodyShape, x = 40, y = 120, width = 860, height = 420)
                        bodyShape.clearText()
                        for (line in chunk.drop(1)) {
                            val p = bodyShape.addNewTextParagraph()
                            val r = p.addNewTextRun()
                            r.setText(line)
                            r.fontSize = 14.0
                        }
                    }
                }

                // Convertir tablas
                for (table in doc.tables) {
                    val slide = pptx.createSlide()
                    // The slide table is sized to the row with the most cells, so shorter rows
                    // leave their trailing slide cells empty.
                    val colCount = table.rows.maxOfOrNull { it.tableCells.size } ?: 1
                    val rowCount = table.rows.size
                    if (colCount == 0 || rowCount == 0) continue

                    val slideTable = slide.createTable(rowCount, colCount)
                    setShapePosition(slideTable, x = 40, y = 40, width = 860, height = 500)

                    for ((r, row) in table.rows.withIndex()) {
                        for ((c, cell) in row.tableCells.withIndex()) {
                            if (c >= colCount) continue
                            val pptCell = slideTable.getCell(r, c)
                            pptCell.clearText()
                            val para = pptCell.addNewTextParagraph()
                            val run = para.addNewTextRun()
                            run.setText(cell.text.trim())
                            run.fontSize = 11.0
                            if (r == 0) run.isBold = true
                        }
                    }
                }

                val outputFile = FileHelper.createOutputFile(context, "convertido", "pptx")
                FileOutputStream(outputFile).use { pptx.write(it) }

                ConversionResult.Success(outputFile)
            } finally {
                pptx.close()
                doc.close()
            }
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al convertir Word a PowerPoint")
        }
    }

    // Coloca la forma en puntos (1 pt = 12700 EMU)
    private fun setShapePosition(shape: XSLFShape, x: Int, y: Int, width: Int, height: Int) {
        // Returns without change when the shape has no XML object or no transform can be reached,
        // leaving the shape where POI placed it.
        val xmlObj = shape.xmlObject ?: return
        var spPr: CTShapeProperties? = null
        try {
            // Shapes whose XML is neither a CTShape nor a table's graphic frame keep their
            // default position.
            spPr = (xmlObj as? CTShape)?.spPr
        } catch (_: Exception) {}

        // Missing xfrm, off and ext elements are created so freshly made shapes can be positioned.
        // A table's transform is on its graphic frame rather than in spPr.
        val xfrm = (xmlObj as? CTGraphicalObjectFrame)?.let { it.xfrm ?: it.addNewXfrm() }
            ?: spPr?.let { it.xfrm ?: it.addNewXfrm() } ?: return
        val off = xfrm.off ?: xfrm.addNewOff()
        val ext = xfrm.ext ?: xfrm.addNewExt()

        // Points are scaled to EMU; for example, width 860 gives 860 × 12700 = 10,922,000, and the
        // Long literal keeps the product in 64-bit arithmetic.
        off.x = (x * 12700L)
        off.y = (y * 12700L)
        ext.cx = (width * 12700L)
        ext.cy = (height * 12700L)
    }
}
