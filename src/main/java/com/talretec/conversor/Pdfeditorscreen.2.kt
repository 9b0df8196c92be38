package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Draws the edited elements onto a copy of the PDF in the background and reports the
// result (or the error) back on the main thread.
private fun savePdf(
    scope: CoroutineScope,
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    context: Context,
    inputFile: File,
    elements: MutableState<List<PdfElement>>,
    outputFile: MutableState<File?>,
    showResult: MutableState<Boolean>
) {
    isProcessing.value = true
    errorMsg.value = ""
    scope.launch(Dispatchers.IO) {
        try {
            val out = FileHelper.createOutputFile(context, "editado", "pdf")
            val doc = PdfDocument(PdfReader(inputFile), PdfWriter(out))
            val fR  = PdfFontFactory.createFont("Helvetica")
            val fB  = PdfFontFactory.createFont("Helvetica-Bold")
            val fI  = PdfFontFactory.createFont("Helvetica-Oblique")
            val fBI = PdfFontFactory.createFont("Helvetica-BoldOblique")
            val fSe = PdfFontFactory.createFont("Times-Roman")
            val fMo = PdfFontFactory.createFont("Courier")

            for (el in elements.value) {
                // pageIndex is zero-based and iText pages are one-based. Out-of-range indexes are
                // clamped to the first or last page. A document with no pages makes coerceIn
                // throw, which the catch below reports.
                val pi = (el.pageIndex + 1).coerceIn(1, doc.numberOfPages)
                val pg = doc.getPage(pi)
                val pw = pg.pageSize.width; val ph = pg.pageSize.height
                // A new content stream after the existing ones draws every element on top of the
                // page's current content.
                val cv = PdfCanvas(pg.newContentStreamAfter(), pg.resources, doc)

                // PDF coordinates start at the bottom-left corner, so y ratios are flipped.
                when (el) {
                    is PdfElement.TextElement -> {
                        // Serif and monospace win over bold and italic, so those styles only
                        // change the Helvetica faces.
                        val f = when {
                            el.font == PdfFont.SERIF     -> fSe
                            el.font == PdfFont.MONOSPACE -> fMo
                            el.bold && el.italic         -> fBI
                            el.bold                      -> fB
                            el.italic                    -> fI
                            else                         -> fR
                        }
                        cv.saveState().beginText()
                            .setFontAndSize(f, el.fontSize)
                            .setFillColor(el.color.toDeviceRgb())
                            .moveText((el.xRatio * pw).toDouble(), (ph - el.yRatio * ph).toDouble())
                            .showText(el.text)
                            .endText().restoreState()
                    }

                    is PdfElement.RectElement -> {
                        val x = (el.xRatio * pw).toDouble()
                        // The rectangle's bottom edge is the flipped top minus the height, e.g.
                        // ph=800, yRatio=0.25, hRatio=0.1 gives 800-200-80=520.
                        val y = (ph - el.yRatio * ph - el.hRatio * ph).toDouble()
                        val w = (el.wRatio * pw).toDouble()
                        val h = (el.hRatio * ph).toDouble()
                        cv.saveState().setStrokeColor(el.color.toDeviceRgb()).setLineWidth(1.5f)
                        if (el.filled) cv.setFillColor(el.color.toDeviceRgb()).rectangle(x, y, w, h).fillStroke()
                        else cv.rectangle(x, y, w, h).stroke()
                        cv.restoreState()
                    }

                    is PdfElement.CircleElement -> {
                        val cx = (el.xRatio * pw).toDouble()
                        val cy = (ph - el.yRatio * ph).toDouble()
                        // The radius is scaled by page width only, so the circle stays round on
                        // non-square pages.
                        val r  = (el.rRatio * pw).toDouble()
                        cv.saveState()
                            .setStrokeColor(el.color.toDeviceRgb())
                            .setLineWidth(1.5f)
                            .circle(cx, cy, r).stroke()
                            .restoreState()
                    }

                    is PdfElement.LineElement -> {
                        cv.saveState()
                            .setStrokeColor(el.color.toDeviceRgb())
                            .setLineWidth(el.strokePx / 2f)
                            .moveTo((el.x1Ratio*pw).toDouble(), (ph - el.y1Ratio*ph).toDouble())
                            .lineTo((el.x2Ratio*pw).toDouble(), (ph - el.y2Ratio*ph).toDouble())
                            .stroke().restoreState()
                    }

                    is PdfElement.DrawElement -> {
                        if (el.xRatios.isNotEmpty()) {
                            cv.saveState().setStrokeColor(el.color.toDeviceRgb()).setLineWidth(el.strokePx / 2f)
                            el.xRatios.forEachIndexed { i, xs ->
                                val ys = el.yRatios.getOrNull(i) ?: return@forEachIndexed
                                if (xs.size < 2) return@forEachIndexed
                                cv.moveTo((xs[0] * pw).toDouble(), (ph - ys[0] * ph).toDouble())
                                for (j in 1 until xs.size) {
                                    cv.lineTo((xs[j] * pw).toDouble(), (ph - ys[j] * ph).toDouble())
                                }
                                cv.stroke()
                            }
                            cv.restoreState()
                        }
                    }

                    is PdfElement.ImageElement -> {
                        val cx = el.xRatio * pw
                        val cy = ph - el.yRatio * ph
                        val iw = el.wRatio * pw
                        val ih = el.hRatio * ph
                        val rotRad = Math.toRadians(el.rotation.toDouble())
                        val cosA = cos(rotRad).toFloat()
                        val sinA = sin(rotRad).toFloat()

                        val bos = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument has no effect and transparency
                        // is kept.
                        el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                        val imgData = ImageDataFactory.create(bos.toByteArray())
                        val pdfImg  = PdfImageXObject(imgData)
                        // The image's corner sits at the centre minus half the size, e.g. cx=300
                        // and iw=200 give ox=200, clamped to 0 so it never starts off the left or
                        // bottom edge.
                        val ox = (cx - iw / 2f).coerceAtLeast(0f)
                        val oy = (cy - ih / 2f).coerceAtLeast(0f)

                        cv.saveState()
                        // This matrix scales the unit image square to iw by ih and rotates it by
                        // el.rotation degrees about (ox, oy), the corner, not the centre.
                        cv.addXObjectWithTransformationMatrix(pdfImg,
                            iw * cosA, iw * sinA,
                            -ih * sinA, ih * cosA,
                            ox, oy)
                        cv.restoreState()
                    }

                    is PdfElement.EraseElement -> {
                        // Erasing paints a white box over the area.
                        val x = (el.xRatio * pw).toDouble()
                        val y = (ph - el.yRatio * ph - el.hRatio * ph).toDouble()
                        val w = (el.wRatio * pw).toDouble()
                        val h = (el.hRatio * ph).toDouble()
                        cv.saveState()
                            .setFillColor(DeviceRgb(1f, 1f, 1f))
                            .setStrokeColor(DeviceRgb(1f, 1f, 1f))
                            .rectangle(x, y, w, h).fillStroke()
                            .restoreState()
                    }
                }
            }
            // Closing the document writes the output; it must finish before the file is published.
            doc.close()
            withContext(Dispatchers.Main) {
                outputFile.value = out
                isProcessing.value = false
                showResult.value = true
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Some exceptions carry no message, so the class name is shown instead.
                errorMsg.value = e.message ?: e.toString()
                isProcessing.value = false
            }
        }
    }
}

/**
 * Alpha is dropped; DeviceRgb takes the 0..1 float channels directly.
 */
private fun Color.toDeviceRgb() = DeviceRgb(red, green, blue)
