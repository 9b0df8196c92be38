/*
 * Stamps a text or image watermark onto chosen pages of a PDF and writes the result to a new file.
 * applyWatermark copies the content Uri into a cache file, and applyToFile then opens it with
 * iText, sets opacity and hands each page to drawSingle, drawAt or drawGrid according to the
 * position. Every placement ends in drawAt, which either lays out a centered paragraph or paints
 * the shared image object through a transformation matrix. applyToFile throws on failure, and
 * applyWatermark turns any exception into ConversionResult.Error.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFont
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.Rectangle
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.kernel.pdf.extgstate.PdfExtGState
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject
import com.itextpdf.layout.Canvas
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.properties.TextAlignment
import com.itextpdf.layout.properties.VerticalAlignment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object WatermarkManager {

    fun applyWatermark(
        context: Context,
        inputUri: Uri,
        config: WatermarkConfig
    ): ConversionResult {
        val tempInput = File(context.cacheDir, "wm_input_${System.currentTimeMillis()}.pdf")
        return try {
            // Copiar PDF de entrada a temp
            val inputStream = context.contentResolver.openInputStream(inputUri)
                ?: return ConversionResult.Error("No se pudo abrir el PDF")
            // Copying first gives PdfReader a plain File. If the stream could not be opened, the
            // early return above still runs the finally block.
            inputStream.use { input -> FileOutputStream(tempInput).use { input.copyTo(it) } }

            val outputFile = FileHelper.createOutputFile(context, "watermark", "pdf")
            applyToFile(tempInput, outputFile, config)
            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            ConversionResult.Error(e.message ?: "Error al aplicar marca de agua")
        } finally {
            // The temp copy goes whether or not the watermark was applied.
            tempInput.delete()
        }
    }

    /**
     * Throws after deleting output, so callers see either a complete file or none. On success,
     * pdfDoc.close() also closes reader and writer.
     */
    @Throws(IOException::class)
    fun applyToFile(input: File, output: File, config: WatermarkConfig) {
        val reader = PdfReader(input)
        val writer = PdfWriter(output)
        try {
            val pdfDoc = PdfDocument(reader, writer)
            // One default standard font instance serves every text mark in the document.
            val font = PdfFontFactory.createFont()

            val totalPages = pdfDoc.numberOfPages
        
            // Convertir Bitmap a PdfImageXObject una sola vez
            var imgXObj: PdfImageXObject? = null
            // The bitmap is encoded once, so every page reuses one image object. For TEXT, or with
            // no bitmap, imgXObj stays null.
            if (config.type == WatermarkType.IMAGE && config.imageBitmap != null) {
                val bos = ByteArrayOutputStream()
                config.imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos)
                imgXObj = PdfImageXObject(ImageDataFactory.create(bos.toByteArray()))
            }

            for (p in 1..totalPages) {
                // Page numbers are 1-based, and a null set means every page.
                if (config.pages != null && !config.pages.contains(p)) continue
            
                val page = pdfDoc.getPage(p)
                val ps = page.pageSize
                // Colocar al inicio para que la marca aparezca DETRÁS del texto real
                val pdfCanvas = PdfCanvas(page.newContentStreamBefore(), page.resources, pdfDoc)
                // Wrapping the opacity in saveState/restoreState keeps it from reaching the page
                // content drawn after this prepended stream.
                pdfCanvas.saveState()
                pdfCanvas.setExtGState(PdfExtGState().setFillOpacity(config.opacity).setStrokeOpacity(config.opacity))

                when (config.position) {
                    WatermarkPosition.DIAGONAL     -> drawSingle(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, Math.toRadians(45.0).toFloat())
                    WatermarkPosition.DIAGONAL_INV -> drawSingle(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, Math.toRadians(-45.0).toFloat())
                    WatermarkPosition.CENTER       -> drawSingle(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, 0f)
                    // Corner marks sit 15% in from the edges and are not rotated. On a 595 x 842
                    // page, TOP_LEFT lands at (89.25, 715.7), because y grows upward in PDF space.
                    WatermarkPosition.TOP_LEFT     -> drawAt(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, ps.width*0.15f, ps.height*0.85f, 0f)
                    WatermarkPosition.TOP_RIGHT    -> drawAt(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, ps.width*0.85f, ps.height*0.85f, 0f)
                    WatermarkPosition.BOTTOM_LEFT  -> drawAt(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, ps.width*0.15f, ps.height*0.15f, 0f)
                    WatermarkPosition.BOTTOM_RIGHT -> drawAt(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc, ps.width*0.85f, ps.height*0.15f, 0f)
                    WatermarkPosition.GRID         -> drawGrid(pdfCanvas, ps, config, font, imgXObj, p, pdfDoc)
                }
                pdfCanvas.restoreState()
            }
            pdfDoc.close()
        } catch (e: Exception) {
            // A failed run releases both files and leaves no partial output behind.
            reader.close()
            writer.close()
            output.delete()
            throw e
        }
    }

    private fun drawSingle(
        pdfCanvas: PdfCanvas, ps: Rectangle, config: WatermarkConfig, 
        font: PdfFont, imgXObj: PdfImageXObject?,
        pageNum: Int, pdfDoc: PdfDocument, angle: Float
    ) {
        drawAt(pdfCanvas, ps, config, font, imgXObj, pageNum, pdfDoc, ps.width/2f, ps.height/2f, angle)
    }

    /**
     * Centers one mark on (x, y), with angle in radians. TEXT draws config.text. Any other type
     * draws only when imgXObj exists, so IMAGE without a bitmap draws nothing.
     */
    private fun drawAt(
        pdfCanvas: PdfCanvas, ps: Rectangle, config: WatermarkConfig,
        font: PdfFont, imgXObj: PdfImageXObject?,
        pageNum: Int, pdfDoc: PdfDocument, x: Float, y: Float, angle: Float
    ) {
        if (config.type == WatermarkType.TEXT) {
            val para = Paragraph(config.text)
                .setFont(font)
                .setFontSize(config.fontSize)
                .setFontColor(parseColor(config.color.hex))
                .setTextAlignment(TextAlignment.CENTER)

            val lc = Canvas(pdfCanvas, ps)
            // Usamos showTextAligned para centrar correctamente en (x,y)
            lc.showTextAligned(para, x, y, pageNum, TextAlignment.CENTER, VerticalAlignment.MIDDLE, angle)
            lc.close()
        } else if (imgXObj != null) {
            val scale = config.imageScale
            val imgW = ps.width * scale
            // The height keeps the image's aspect ratio. For example, scale 0.5 on a 600-wide page
            // gives imgW 300, and a 200 x 100 image then gets imgH 150.
            val imgH = imgXObj.height / imgXObj.width * imgW
            
            pdfCanvas.saveState()
            // Usamos matriz de transformación para escalar y rotar la imagen
            val cos = kotlin.math.cos(angle)
            val sin = kotlin.math.sin(angle)
            
            // addXObjectWithTransformationMatrix(xObj, a, b, c, d, e, f)
            // [a b c d e f] representa:
            // x' = a*x + c*y + e
            // y' = b*x + d*y + f
            
            val a = imgW * cos
            // a to d scale the unit image square to imgW x imgH and rotate it by angle. At angle 0
            // they reduce to imgW, 0, 0, imgH.
            val b = imgW * sin
            val c = -imgH * sin
            val d = imgH * cos
            
            // Moving the lower-left corner back by half the size centers the image on (x, y) when
            // angle is 0.
            val e = x - imgW/2f
            val f = y - imgH/2f

            pdfCanvas.addXObjectWithTransformationMatrix(imgXObj, a, b, c, d, e, f)
            pdfCanvas.restoreState()
        }
    }

    /**
     * Tiles 3 columns by 4 rows, giving twelve marks at the cell centers, each turned 30 degrees.
     * On a 600 x 800 page the cells are 200 x 200, with centers at x 100, 300, 500 and y 100, 300,
     * 500, 700.
     */
    private fun drawGrid(
        pdfCanvas: PdfCanvas, ps: Rectangle, config: WatermarkConfig,
        font: PdfFont, imgXObj: PdfImageXObject?, 
        pageNum: Int, pdfDoc: PdfDocument
    ) {
        val cols = 3
        val rows = 4
        val stepX = ps.width / cols
        val stepY = ps.height / rows
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                drawAt(pdfCanvas, ps, config, font, imgXObj, pageNum, pdfDoc, 
                    col * stepX + stepX/2f, 
                    row * stepY + stepY/2f, 
                    Math.toRadians(30.0).toFloat()
                )
            }
        }
    }

    /**
     * Reads the first six characters as RRGGBB hex with no leading '#', so "FF8000" gives (255,
     * 128, 0). Shorter or non-hex input throws, and applyWatermark reports that as an Error.
     */
    private fun parseColor(hex: String): DeviceRgb {
        val r = Integer.parseInt(hex.substring(0, 2), 16)
        val g = Integer.parseInt(hex.substring(2, 4), 16)
        val b = Integer.parseInt(hex.substring(4, 6), 16)
        return DeviceRgb(r, g, b)
    }
}
