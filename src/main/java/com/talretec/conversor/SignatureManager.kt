/*
 * Stamps a signature block into a PDF read from a content Uri, writes the result to a new output
 * file and returns a ConversionResult. addSignature inserts a fresh A4 page after each chosen page
 * and draws a banner, a bordered box, text lines and an optional bitmap on it.
 * addSignatureAtPosition instead draws a smaller box over an existing page, centred on a point
 * given as page ratios. Both copy the input into a cache file, open it with a PdfReader and
 * PdfWriter as one PdfDocument, close it, and only then delete the copy. drawSignatureBitmap
 * serves both, and any exception is returned as an Error result.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject

import java.io.ByteArrayOutputStream
import java.io.File

object SignatureManager {

    /**
     * Encodes the bitmap as PNG so iText can build image data from the bytes; PNG is lossless, so
     * the quality value 100 has no effect.
     */
    private fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Draws the bitmap as large as fits inside maxW by maxH with its aspect ratio kept, lower-left
     * corner at (x, y); for example, a 600x200 bitmap in a 485x120 area scales by min(0.81, 0.6) =
     * 0.6 to 360x120.
     */
    private fun drawSignatureBitmap(
        canvas: PdfCanvas,
        pdfDoc: PdfDocument,
        bitmap: Bitmap,
        x: Float, y: Float,
        maxW: Float, maxH: Float
    ) {
        val imgBytes = bitmapToBytes(bitmap)
        val imageData = ImageDataFactory.create(imgBytes)
        val xObject = PdfImageXObject(imageData)
        val bmpW = bitmap.width.toFloat()
        val bmpH = bitmap.height.toFloat()
        val scale = minOf(maxW / bmpW, maxH / bmpH)
        val drawW = bmpW * scale
        val drawH = bmpH * scale
        canvas.saveState()
        // An image XObject is painted into a 1x1 unit square, so the matrix entries drawW and
        // drawH set its size and x, y translate it.
        canvas.addXObjectWithTransformationMatrix(xObject, drawW, 0f, 0f, drawH, x, y)
        canvas.restoreState()
    }

    /**
     * Adds new pages rather than drawing on existing ones; specificPage is 1-based and only read
     * when signPage is SPECIFIC.
     */
    fun addSignature(
        context: Context,
        inputUri: Uri,
        signatureText: String,
        signPage: SignPage = SignPage.LAST,
        specificPage: Int = 1,
        textColor: SignatureTextColor = SignatureTextColor.BLACK,
        signatureBitmap: Bitmap? = null
    ): ConversionResult {
        // The millisecond timestamp keeps the cache file name distinct from other calls made at
        // different times.
        val tempFile = File(context.cacheDir, "sig_input_${System.currentTimeMillis()}.pdf")
        // Declared outside the try so the catch block can close whichever of them was opened.
        var reader: PdfReader? = null
        var writer: PdfWriter? = null
        return try {
            // A null stream exits the whole function with an Error before anything has been
            // written to disk.
            val inputStream = context.contentResolver.openInputStream(inputUri)
                ?: return ConversionResult.Error("No se pudo abrir el PDF")
            inputStream.use { input -> tempFile.outputStream().use { input.copyTo(it) } }

            val outputFile = FileHelper.createOutputFile(context, "firmado", "pdf")
            reader = PdfReader(tempFile)
            writer = PdfWriter(outputFile)
            // With both a reader and a writer, the document is opened in stamping mode: the
            // existing pages are copied into outputFile along with the added pages.
            val pdfDoc = PdfDocument(reader, writer)
            val font = PdfFontFactory.createFont()
            val totalPages = pdfDoc.numberOfPages
            // For a 5-page file, LAST gives [5], ALL gives [1..5], and SPECIFIC turns 9 into [5]
            // and 0 into [1] through the clamp.
            val pagesToSign = when (signPage) {
                SignPage.LAST -> listOf(totalPages)
                SignPage.ALL -> (1..totalPages).toList()
                SignPage.SPECIFIC -> listOf(specificPage.coerceIn(1, totalPages))
            }

            // Se recorre de atrás hacia delante para que cada página insertada no desplace las siguientes
            for (pageNum in pagesToSign.asReversed()) {
                // Inserting at pageNum + 1 places the new page directly after the signed page;
                // with ALL on 3 pages, inserts happen at 4, 3 and then 2, giving the order 1, S,
                // 2, S, 3, S. The page is always A4, whatever size the source pages are.
                val page = pdfDoc.addNewPage(pageNum + 1, PageSize.A4)
                val width = PageSize.A4.width
                val height = PageSize.A4.height
                val canvas = PdfCanvas(page)

                // Fondo
                canvas.saveState()
                canvas.setFillColor(DeviceRgb(1f, 1f, 1f))
                canvas.rectangle(0.0, 0.0, width.toDouble(), height.toDouble())
                canvas.fill()
                canvas.restoreState()

                // Banner
                canvas.saveState()
                // The orange banner is inset 40pt on each side and is 40pt tall; on A4 (842pt
                // high) it spans y 742 to 782, and the title baseline at height - 87 sits inside
                // it.
                canvas.setFillColor(DeviceRgb(1f, 0.42f, 0f))
                canvas.rectangle(40.0, (height - 100).toDouble(), (width - 80).toDouble(), 40.0)
                canvas.fill()
                canvas.restoreState()

                canvas.saveState()
                canvas.beginText()
                canvas.setFontAndSize(font, 14f)
                canvas.setFillColor(DeviceRgb(1f, 1f, 1f))
                canvas.moveText(55.0, (height - 87).toDouble())
                canvas.showText("FIRMA DIGITAL DEL DOCUMENTO")
                canvas.endText()
                canvas.restoreState()

                // Recuadro de firma
                val boxX = 40f
                // The taller box makes room for the image; its top is always at height - 120, 20pt
                // below the banner, so on A4 boxY is 522 with a bitmap and 572 without.
                val boxH = if (signatureBitmap != null) 200f else 150f
                val boxY = height - 120f - boxH
                val boxW = width - 80f

                canvas.saveState()
                canvas.setStrokeColor(DeviceRgb(1f, 0.42f, 0f))
                canvas.setLineWidth(2f)
                canvas.rectangle(boxX.toDouble(), boxY.toDouble(), boxW.toDouble(), boxH.toDouble())
                canvas.stroke()
                canvas.restoreState()

                canvas.saveState()
                canvas.beginText()
                canvas.setFontAndSize(font, 10f)
                canvas.setFillColor(DeviceRgb(1f, 0.42f, 0f))
                // The heading baseline is 20pt below the box top, and the rule under it is drawn
                // 28pt below the top.
                canvas.moveText((boxX + 15).toDouble(), (boxY + boxH - 20).toDouble())
                canvas.showText("DOCUMENTO FIRMADO DIGITALMENTE")
                canvas.endText()
                canvas.restoreState()

                canvas.saveState()
                canvas.setStrokeColor(DeviceRgb(1f, 0.42f, 0f))
                canvas.setLineWidth(0.5f)
                canvas.moveTo((boxX + 15).toDouble(), (boxY + boxH - 28).toDouble())
                canvas.lineTo((boxX + boxW - 15).toDouble(), (boxY + boxH - 28).toDouble())
                canvas.stroke()
                canvas.restoreState()

                if (signatureBitmap != null) {
                    // The image area starts 50pt above the box bottom and is 120pt tall; on A4 it
                    // spans y 572 to 692, just under the rule at 694.
                    val imgX = boxX + 15f
                    val imgY = boxY + 50f
                    val imgW = boxW - 30f
                    val imgH = boxH - 80f
                    drawSignatureBitmap(canvas, pdfDoc, signatureBitmap, imgX, imgY, imgW, imgH)

                    // Blank lines are dropped; the remaining lines go under the image, with the
                    // first baseline 40pt above the box bottom and each later one 12pt lower (40,
                    // 28, 16, ...).
                    val lines = signatureText.lines().filter { it.isNotBlank() }
                    canvas.saveState()
                    // The fill colour is set once in this saved state, and it carries through
                    // every text object until restoreState.
                    canvas.setFillColor(DeviceRgb(textColor.r, textColor.g, textColor.b))
                    lines.forEachIndexed { i, line ->
                        canvas.beginText()
                        canvas.setFontAndSize(font, 8f)
                        canvas.moveText((boxX + 15).toDouble(), (boxY + 40 - i * 12).toDouble())
                        canvas.showText(line)
                        canvas.endText()
                    }
                    canvas.restoreState()
                } else {
                    val lines = signatureText.lines().filter { it.isNotBlank() }
                    canvas.saveState()
                    canvas.setFillColor(DeviceRgb(textColor.r, textColor.g, textColor.b))
                    lines.forEachIndexed { i, line ->
                        canvas.beginText()
                        canvas.setFontAndSize(font, 9f)
                        // Without an image, the first baseline is 45pt below the box top (677 on
                        // A4) and each later line is 16pt lower.
                        canvas.moveText((boxX + 15).toDouble(), (boxY + boxH - 45 - i * 16).toDouble())
                        canvas.showText(line)
                        canvas.endText()
                    }
                    canvas.restoreState()
                }

                // Pie
                canvas.saveState()
                canvas.beginText()
                canvas.setFontAndSize(font, 8f)
                canvas.setFillColor(DeviceRgb(0.6f, 0.6f, 0.6f))
                canvas.moveText(40.0, 40.0)
                // A grey footer line at (40, 40) near the bottom-left of every inserted page.
                canvas.showText("Documento firmado con XYZ Conversor de Formatos — Estudio Ejemplo")
                canvas.endText()
                canvas.restoreState()
            }

            // Closing writes the output and releases the reader, which reads from tempFile, so the
            // copy is deleted only after this.
            pdfDoc.close()
            tempFile.delete()
            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            // Any failure above, including I/O and iText errors, becomes an Error result rather
            // than a thrown exception, once both files and the temporary copy are released.
            reader?.close()
            writer?.close()
            tempFile.delete()
            ConversionResult.Error(e.message ?: "Error al firmar el documento")
        }
    }

    /**
     * Draws over an existing page: pageIndex is zero-based, and xRatio and yRatio place the box
     * centre as fractions of the page width from the left and of the height from the top.
     */
    fun addSignatureAtPosition(
        context: Context,
        inputUri: Uri,
        signatureText: String,
        position: SignaturePosition,
        textColor: SignatureTextColor = SignatureTextColor.BLACK,
        signatureBitmap: Bitmap? = null
    ): ConversionResult {
        val tempFile = File(context.cacheDir, "sig_pos_${System.currentTimeMillis()}.pdf")
        var reader: PdfReader? = null
        var writer: PdfWriter? = null
        return try {
            val inputStream = context.contentResolver.openInputStream(inputUri)
                ?: return ConversionResult.Error("No se pudo abrir el PDF")
            inputStream.use { input -> tempFile.outputStream().use { input.copyTo(it) } }

            val outputFile = FileHelper.createOutputFile(context, "firmado", "pdf")
            reader = PdfReader(tempFile)
            writer = PdfWriter(outputFile)
            val pdfDoc = PdfDocument(reader, writer)
            val font = PdfFontFactory.createFont()

            // Converts to a 1-based page number and clamps it, so -3 becomes 1 and an index past
            // the end becomes the last page.
            val pageNum = (position.pageIndex + 1).coerceIn(1, pdfDoc.numberOfPages)
            val page = pdfDoc.getPage(pageNum)
            val pageSize = page.pageSize
            val pdfW = pageSize.width
            val pdfH = pageSize.height

            // A content stream added after the existing ones paints over the page content, and
            // sharing the page resources lets the font and image be registered on that page.
            val canvas = PdfCanvas(
                page.newContentStreamAfter(),
                page.resources,
                pdfDoc
            )

            val boxW = pdfW * 0.45f
            val boxH = if (signatureBitmap != null) 110f else 80f
            // On A4 (595x842), boxW is 267.75; xRatio 0.95 gives 565.25 - 133.875 = 431.4, which
            // is clamped to the upper bound 595 - 267.75 - 20 = 307.25, so the box stays 20pt
            // inside the edge.
            val boxX = (pdfW * position.xRatio - boxW / 2f).coerceIn(20f, pdfW - boxW - 20f)
            // The y ratio is measured from the top, so it is flipped into PDF bottom-up units;
            // yRatio 0.9 with boxH 80 gives 842 - 757.8 - 40 = 44.2, which lies inside [20, 742].
            val boxY = (pdfH - pdfH * position.yRatio - boxH / 2f).coerceIn(20f, pdfH - boxH - 20f)

            // Recuadro
            canvas.saveState()
            canvas.setStrokeColor(DeviceRgb(1f, 0.42f, 0f))
            canvas.setLineWidth(1.5f)
            canvas.rectangle(boxX.toDouble(), boxY.toDouble(), boxW.toDouble(), boxH.toDouble())
            canvas.stroke()
            canvas.restoreState()

            // Título recuadro
            canvas.saveState()
            canvas.beginText()
            canvas.setFontAndSize(font, 8f)
            canvas.setFillColor(DeviceRgb(1f, 0.42f, 0f))
            // The heading baseline is 14pt below the box top, and the rule drawn under it is 20pt
            // below the top.
            canvas.moveText((boxX + 8).toDouble(), (boxY + boxH - 14).toDouble())
            canvas.showText("DOCUMENTO FIRMADO DIGITALMENTE")
            canvas.endText()

            canvas.setStrokeColor(DeviceRgb(1f, 0.42f, 0f))
            canvas.setLineWidth(0.4f)
            canvas.moveTo((boxX + 8).toDouble(), (boxY + boxH - 20).toDouble())
            canvas.lineTo((boxX + boxW - 8).toDouble(), (boxY + boxH - 20).toDouble())
            canvas.stroke()
            canvas.restoreState()

            if (signatureBitmap != null) {
                // The image area is inset 8pt, starts 28pt above the box bottom and is boxH - 52 =
                // 58pt tall.
                val imgX = boxX + 8f
                val imgY = boxY + 28f
                val imgW = boxW - 16f
                val imgH = boxH - 52f
                drawSignatureBitmap(canvas, pdfDoc, signatureBitmap, imgX, imgY, imgW, imgH)

                // Text under the image uses 6pt type, with baselines 22, 14, 6, ... above the box
                // bottom.
                val lines = signatureText.lines().filter { it.isNotBlank() }
                canvas.saveState()
                canvas.setFillColor(DeviceRgb(textColor.r, textColor.g, textColor.b))
                lines.forEachIndexed { i, line ->
                    canvas.beginText()
                    canvas.setFontAndSize(font, 6f)
                    canvas.moveText((boxX + 8).toDouble(), (boxY + 22 - i * 8).toDouble())
                    canvas.showText(line)
                    canvas.endText()
                }
                canvas.restoreState()
            } else {
                val lines = signatureText.lines().filter { it.isNotBlank() }
                canvas.saveState()
                canvas.setFillColor(DeviceRgb(textColor.r, textColor.g, textColor.b))
                lines.forEachIndexed { i, line ->
                    canvas.beginText()
                    canvas.setFontAndSize(font, 7f)
                    // Without an image, the first baseline is 30pt below the box top and each
                    // later line is 11pt lower.
                    canvas.moveText((boxX + 8).toDouble(), (boxY + boxH - 30 - i * 11).toDouble())
                    canvas.showText(line)
                    canvas.endText()
                }
                canvas.restoreState()
            }

            // Closing writes the output and releases the reader before its source copy is removed.
            pdfDoc.close()
            tempFile.delete()
            ConversionResult.Success(outputFile)
        } catch (e: Exception) {
            // Both files and the temporary copy are released before the error is returned.
            reader?.close()
            writer?.close()
            tempFile.delete()
            ConversionResult.Error(e.message ?: "Error al firmar")
        }
    }
}
