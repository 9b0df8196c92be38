package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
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

// Writes all pages and their elements into a PDF file on the IO dispatcher.
private fun CoroutineScope.savePdf(
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    outputFile: MutableState<File?>,
    context: Context,
    pages: MutableState<List<PdfPage>>,
    elements: MutableState<List<CreatorElement>>,
) {
    // The busy flag is set and the old error is cleared before the background work starts, so the
    // UI reflects both at once.
    isProcessing.value = true
    errorMsg.value = ""

    launch(Dispatchers.IO) {
        try {
            val out = FileHelper.createOutputFile(context, "documento", "pdf")
            val writer = PdfWriter(out)
            val pdfDoc = PdfDocument(writer)

            // Fuentes disponibles en iText
            val fontNormal      = PdfFontFactory.createFont("Helvetica")
            val fontBold        = PdfFontFactory.createFont("Helvetica-Bold")
            val fontItalic      = PdfFontFactory.createFont("Helvetica-Oblique")
            val fontBoldItalic  = PdfFontFactory.createFont("Helvetica-BoldOblique")
            val fontSerif       = PdfFontFactory.createFont("Times-Roman")
            val fontMono        = PdfFontFactory.createFont("Courier")

            // The fonts above are created once per document and shared by every page.
            for (page in pages.value) {
                val w = page.pageSize.w
                val h = page.pageSize.h
                val pdfPage = pdfDoc.addNewPage(PageSize(w, h))
                val canvas = PdfCanvas(pdfPage)

                // Fondo
                if (page.bgColor != Color.White) {
                    // A page is left unpainted when its colour is white, and other colours fill
                    // the full page. The save/restore pair keeps the fill colour from affecting
                    // later elements.
                    canvas.saveState()
                        .setFillColor(page.bgColor.toDeviceRgb())
                        .rectangle(0.0, 0.0, w.toDouble(), h.toDouble())
                        .fill()
                        .restoreState()
                }

                // Elementos de esta página
                for (el in elements.value.filter { it.pageIndex == page.index }) {
                    when (el) {
                        is CreatorElement.TextEl -> {
                            // SERIF and MONOSPACE ignore the bold and italic flags, and only the
                            // Helvetica family has styled variants.
                            val font = when {
                                el.font == PdfFont.SERIF     -> fontSerif
                                el.font == PdfFont.MONOSPACE -> fontMono
                                el.bold && el.italic         -> fontBoldItalic
                                el.bold                      -> fontBold
                                el.italic                    -> fontItalic
                                else                         -> fontNormal
                            }
                            canvas.saveState()
                                .beginText()
                                .setFontAndSize(font, el.fontSize)
                                .setFillColor(el.color.toDeviceRgb())
                                .moveText((el.xRatio * w).toDouble(), (h - el.yRatio * h).toDouble())
                                .showText(el.text)
                                .endText()
                                .restoreState()
                        }
                        is CreatorElement.DrawEl -> {
                            if (el.xRatios.isNotEmpty()) {
                                canvas.saveState()
                                    .setStrokeColor(el.color.toDeviceRgb())
                                    .setLineWidth(el.strokePx / 2f)
                                for (pi in el.xRatios.indices) {
                                    // Strokes without a matching y list, or with fewer than two
                                    // points, are skipped so that moveTo always has a partner
                                    // lineTo.
                                    val yS = el.yRatios.getOrNull(pi) ?: continue
                                    val xS = el.xRatios[pi]
                                    if (xS.size < 2) continue
                                    canvas.moveTo((xS[0] * w).toDouble(), (h - yS[0] * h).toDouble())
                                    for (i in 1 until xS.size)
                                        canvas.lineTo((xS[i] * w).toDouble(), (h - yS[i] * h).toDouble())
                                    // Each stroke is painted on its own, so the next moveTo starts
                                    // a new path.
                                    canvas.stroke()
                                }
                                canvas.restoreState()
                            }
                        }
                        is CreatorElement.RectEl -> {
                            val x  = (el.xRatio * w).toDouble()
                            // yRatio marks the rectangle's top edge, but PDF rectangles start at
                            // the bottom edge, so the height is subtracted after flipping. For
                            // example, h = 800, yRatio = 0.1 and hRatio = 0.2 give y = 560.
                            val y  = (h - el.yRatio * h - el.hRatio * h).toDouble()
                            val rw = (el.wRatio * w).toDouble()
                            val rh = (el.hRatio * h).toDouble()
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                            if (el.filled) {
                                canvas.setFillColor(el.color.toDeviceRgb())
                                    .rectangle(x, y, rw, rh)
                                    .fillStroke()
                            } else {
                                canvas.rectangle(x, y, rw, rh).stroke()
                            }
                            canvas.restoreState()
                        }
                        is CreatorElement.CircleEl -> {
                            val cx = (el.xRatio * w).toDouble()
                            val cy = (h - el.yRatio * h).toDouble()
                            // The radius is scaled by the page width only, so one radius value
                            // applies to both axes.
                            val r  = (el.rRatio * w).toDouble()
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                            if (el.filled) {
                                canvas.setFillColor(el.color.toDeviceRgb())
                                    .circle(cx, cy, r)
                                    .fillStroke()
                            } else {
                                canvas.circle(cx, cy, r).stroke()
                            }
                            canvas.restoreState()
                        }
                        is CreatorElement.LineEl -> {
                            canvas.saveState()
                                .setStrokeColor(el.color.toDeviceRgb())
                                .setLineWidth(el.strokePx / 2f)
                                .moveTo((el.x1Ratio * w).toDouble(), (h - el.y1Ratio * h).toDouble())
                                .lineTo((el.x2Ratio * w).toDouble(), (h - el.y2Ratio * h).toDouble())
                                .stroke()
                                .restoreState()
                        }
                        is CreatorElement.ImageEl -> {
                            val iw  = el.wRatio * w
                            val ih  = el.hRatio * h
                            val ix  = (el.xRatio * w - iw / 2f)
                            // The PDF origin is bottom-left while ratios are measured from the
                            // top, so y is flipped and the image's lower-left corner is found from
                            // its centre. For example, h = 842, yRatio = 0.5 and ih = 100 give iy
                            // = 371.
                            val iy  = (h - el.yRatio * h - ih / 2f)
                            val rad = Math.toRadians(el.rotation.toDouble())
                            val cosR = cos(rad).toFloat(); val sinR = sin(rad).toFloat()
                            val bos2 = ByteArrayOutputStream()
                            // PNG is lossless, so the quality argument has no effect, and
                            // transparency is kept.
                            el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos2)
                            val imgData = ImageDataFactory.create(bos2.toByteArray())
                            val xObj = PdfImageXObject(imgData)
                            canvas.saveState()
                            // The matrix scales the unit-square image to iw by ih and rotates it
                            // about its lower-left corner, not its centre. Only that corner is
                            // clamped to be non-negative.
                            canvas.addXObjectWithTransformationMatrix(
                                xObj,
                                iw * cosR, iw * sinR,
                                -ih * sinR, ih * cosR,
                                ix.coerceAtLeast(0f),
                                iy.coerceAtLeast(0f)
                            )
                            canvas.restoreState()
                        }
                        is CreatorElement.SignEl -> {
                            val iw   = el.wRatio * w
                            val ih   = el.hRatio * h
                            val ix   = el.xRatio * w - iw / 2f
                            val iy   = h - el.yRatio * h - ih / 2f
                            val bos3 = ByteArrayOutputStream()
                            el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos3)
                            val xObj2 = PdfImageXObject(ImageDataFactory.create(bos3.toByteArray()))
                            canvas.saveState()
                            // Signatures are only scaled and never rotated.
                            canvas.addXObjectWithTransformationMatrix(
                                xObj2, iw, 0f, 0f, ih,
                                ix.coerceAtLeast(0f), iy.coerceAtLeast(0f)
                            )
                            canvas.restoreState()
                        }
                    }
                }
            }

            // The document must be closed before the file is published or opened, because closing
            // finishes and flushes the output.
            pdfDoc.close()
            // Compose state is updated and the viewer is started on the main thread.
            withContext(Dispatchers.Main) {
                outputFile.value = out
                isProcessing.value = false
                FileHelper.openFile(context, out)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                // Exceptions without a message still show a non-empty error.
                errorMsg.value = e.message ?: "Error creando PDF"
                isProcessing.value = false
            }
        }
    }
}

// Helpers
private fun CreatorElement.withPage(newPage: Int) = when (this) {
    is CreatorElement.TextEl   -> copy(pageIndex = newPage)
    is CreatorElement.DrawEl   -> copy(pageIndex = newPage)
    is CreatorElement.RectEl   -> copy(pageIndex = newPage)
    is CreatorElement.CircleEl -> copy(pageIndex = newPage)
    is CreatorElement.LineEl   -> copy(pageIndex = newPage)
    is CreatorElement.ImageEl  -> copy(pageIndex = newPage)
    is CreatorElement.SignEl   -> copy(pageIndex = newPage)
}

/** Convierte un color de Compose a un color de iText. */
private fun Color.toDeviceRgb(): DeviceRgb {
    // Compose components are floats from 0 to 1, which DeviceRgb takes directly. Alpha is dropped.
    return DeviceRgb(this.red, this.green, this.blue)
}
