/*
 * Turns a picture into recognised text and a set of pixel-based descriptive labels, and then saves
 * text the user has edited as a TXT file or a PDF. processImage runs ML Kit text recognition, the
 * native pixel analysis, or both, depending on the mode, and wraps the outcome in OcrResult.
 * buildDisplayText joins the text and labels into one editable string. saveOutput then writes that
 * string with iText or as plain text, records the file through ConversionHistoryRepository, and
 * returns a ConversionResult. The object holds no state of its own, so each call works only on its
 * arguments.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Image
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.properties.HorizontalAlignment
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import kotlinx.coroutines.tasks.await

object OcrProcessor {

    // ── Procesamiento ─────────────────────────────────────────────────────────

    suspend fun processImage(
        context: Context,
        uri:     Uri,
        mode:    OcrMode
    ): OcrResult {
        // Any exception from either branch, including file access or decoding, becomes an Error
        // carrying its message or the Spanish fallback, and text already recognised is discarded.
        return try {
            var text        = ""
            val imageLabels = mutableListOf<String>()

            // OCR de texto con ML Kit
            if (mode == OcrMode.TEXT_ONLY || mode == OcrMode.BOTH) {
                val inputImage = InputImage.fromFilePath(context, uri)
                // await suspends until the ML Kit task finishes; a failed task throws and is
                // turned into an Error below. The client is closed after each use.
                text = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).use { recognizer ->
                    recognizer.process(inputImage).await().text.trim()
                }
            }

            // Análisis visual nativo con Bitmap (no usa ML Kit)
            if (mode == OcrMode.IMAGE_ONLY || mode == OcrMode.BOTH) {
                // A stream that cannot be decoded gives a null bitmap, which skips the labels and
                // still ends in Success.
                val bmp = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                if (bmp != null) {
                    imageLabels.addAll(analyzeImageNative(bmp))
                    // The bitmap is recycled only after analyzeImageNative returns, because that
                    // method reads the original width and height for the resolution and
                    // aspect-ratio labels.
                    bmp.recycle()
                }
            }

            // An image with nothing in it is a result, not an error: the caller tells the user that
            // nothing was detected and keeps "error" for images that failed to process.
            OcrResult.Success(text, imageLabels)

        } catch (e: Exception) {
            OcrResult.Error(e.message ?: "Error al procesar la imagen")
        }
    }

    // Análisis nativo sobre Bitmap — sin ML Kit, sin internet, análisis real de píxeles
    private fun analyzeImageNative(bmp: Bitmap): List<String> {
        // Labels are added in a fixed order: lighting, format, palette, an optional background
        // label, then resolution, so the list holds four or five entries.
        val labels = mutableListOf<String>()

        // Reducir a 80×80 para acelerar el recorrido de píxeles
        val scaled = Bitmap.createScaledBitmap(bmp, 80, 80, true)
        // The scaled bitmap is always 80×80, so total is 6400 and the averages and percentages
        // below never divide by zero.
        val total  = scaled.width * scaled.height

        var sumR = 0L; var sumG = 0L; var sumB = 0L
        var bright = 0; var dark = 0; var grayPixels = 0

        for (x in 0 until scaled.width) {
            for (y in 0 until scaled.height) {
                val px = scaled.getPixel(x, y)
                // The channels come from shifting the packed ARGB int, and alpha is ignored.
                val r  = (px shr 16) and 0xFF
                val g  = (px shr  8) and 0xFF
                val b  =  px         and 0xFF
                sumR += r; sumG += g; sumB += b

                // These are the Rec. 601 luma weights; pure red (255,0,0) gives 76, which counts
                // as neither bright nor dark.
                val lum = (r * 0.299 + g * 0.587 + b * 0.114).toInt()
                when {
                    lum > 200 -> bright++
                    lum <  60 -> dark++
                }
                // A pixel counts as gray when its channel spread is under 30; for example
                // (120,130,140) has a spread of 20.
                if (maxOf(r, g, b) - minOf(r, g, b) < 30) grayPixels++
            }
        }
        scaled.recycle()

        val avgR   = (sumR / total).toInt()
        val avgG   = (sumG / total).toInt()
        val avgB   = (sumB / total).toInt()
        // Luminance is taken from the truncated channel averages, not averaged per pixel, so it
        // can differ slightly from the mean of the per-pixel values.
        val avgLum = (avgR * 0.299 + avgG * 0.587 + avgB * 0.114).toInt()

        val brightPct = bright.toFloat()    / total
        val darkPct   = dark.toFloat()      / total
        val grayPct   = grayPixels.toFloat()/ total
        // The ratio uses the original size: 1920×1080 gives 1.78, which is panoramic, and
        // 1080×1920 gives 0.56, which is portrait.
        val ratio     = bmp.width.toFloat() / bmp.height

        // Iluminación
        labels += when {
            avgLum > 180 -> "Imagen clara / bien iluminada"
            avgLum <  80 -> "Imagen oscura / poca luz"
            else         -> "Iluminación moderada"
        }

        // Formato
        labels += when {
            ratio > 1.6f -> "Formato panorámico / horizontal"
            ratio < 0.65f-> "Formato vertical / retrato"
            else         -> "Formato cuadrado o estándar"
        }

        // Paleta de color dominante
        val maxCh = maxOf(avgR, avgG, avgB)
        // The first matching branch wins, so an image that is over 60% gray pixels is labelled
        // grayscale even if it has a color cast; yellow comes before the warm and green tones
        // that it also matches.
        labels += when {
            grayPct > 0.6f                              -> "Imagen en escala de grises"
            avgR > 180 && avgG > 160 && avgB < 100     -> "Tonos amarillos / dorados"
            // Red must be within 15 of the strongest channel and beat blue by 20; for example
            // (150,140,100) gives 150 > 135 and 150 > 120, so the label is warm.
            avgR > maxCh - 15 && avgR > avgB + 20      -> "Tonos cálidos / rojizos"
            avgB > maxCh - 15 && avgB > avgR + 20      -> "Tonos fríos / azulados"
            avgG > maxCh - 15 && avgG > avgR + 10      -> "Tonos verdes / naturales"
            else                                        -> "Colores variados"
        }

        // Fondo dominante
        if (brightPct > 0.5f) labels += "Fondo claro"
        else if (darkPct > 0.4f) labels += "Fondo oscuro"

        // Resolución original
        labels += "Resolución: ${bmp.width}×${bmp.height} px"

        return labels
    }

    // ── Texto para mostrar/editar en la UI ───────────────────────────────────

    fun buildDisplayText(result: OcrResult.Success, mode: OcrMode): String = buildString {
        // Blank text is left out entirely, so the separator before the labels appears only when
        // text precedes it, and the final trim drops the trailing newline.
        if (result.text.isNotBlank()) append(result.text)
        if (result.imageLabels.isNotEmpty()) {
            if (isNotEmpty()) append("\n\n")
            append("── Análisis visual ──\n")
            result.imageLabels.forEach { append("• $it\n") }
        }
    }.trim()

    // ── Guardado de salida ────────────────────────────────────────────────────

    suspend fun saveOutput(
        context:    Context,
        editedText: String,
        imageLabels: List<String>,
        uris:        List<Uri>,
        format:      OcrOutputFormat,
        mode:        OcrMode
    ): ConversionResult = try {
        // Each format builds a new file through FileHelper and adds its own history entry, so the
        // caller only receives the result.
        when (format) {
            OcrOutputFormat.TXT           -> saveTxt(context, editedText)
            OcrOutputFormat.PDF_TEXT_ONLY -> savePdfTextOnly(context, editedText)
            OcrOutputFormat.PDF_IMAGE_TEXT-> savePdfWithImages(context, editedText, uris)
        }
    } catch (e: Exception) {
        // Exceptions from file creation, writing or PDF layout surface as an Error rather than
        // propagating to the caller.
        ConversionResult.Error(e.message ?: "Error al guardar")
    }

    private suspend fun saveTxt(context: Context, text: String): ConversionResult {
        val output = FileHelper.createOutputFile(context, "ocr", "txt")
        // writeText uses UTF-8, so accented OCR text keeps its characters.
        output.writeText(text)
        ConversionHistoryRepository.saveConversion(output.name, "TXT", output)
        return ConversionResult.Success(output)
    }

    private suspend fun savePdfTextOnly(context: Context, text: String): ConversionResult {
        val output = FileHelper.createOutputFile(context, "ocr", "pdf")
        // The PdfWriter takes over the FileOutputStream; closing the Document closes the whole
        // chain and flushes the file.
        val doc    = PdfDocument(PdfWriter(FileOutputStream(output)))
        val pdf    = Document(doc)

        pdf.add(Paragraph("Documento digitalizado — OCR").setBold().setFontSize(13f).setMarginBottom(14f))
        // Each source line becomes its own paragraph, and blank lines become a one-space paragraph
        // so the vertical gap stays visible.
        text.lines().forEach { line ->
            pdf.add(if (line.isBlank()) Paragraph(" ").setMarginBottom(2f)
                    else Paragraph(line).setFontSize(11f).setMarginBottom(4f))
        }
        // Close must happen before the history entry so that the recorded file is complete.
        pdf.close()

        ConversionHistoryRepository.saveConversion(output.name, "PDF", output)
        return ConversionResult.Success(output)
    }

    private suspend fun savePdfWithImages(
        context: Context,
        text:    String,
        uris:    List<Uri>
    ): ConversionResult {
        val output = FileHelper.createOutputFile(context, "ocr", "pdf")
        val doc    = PdfDocument(PdfWriter(FileOutputStream(output)))
        val pdf    = Document(doc)

        // A spacer paragraph separates images but is not added before the first one.
        uris.forEachIndexed { index, uri ->
            if (index > 0) pdf.add(Paragraph(" "))
            try {
                // An image that fails to open or decode is skipped inside this try, so the
                // remaining images and the text are still written.
                val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    val stream = ByteArrayOutputStream()
                    // Every image is re-encoded as JPEG at quality 85, whatever its source format,
                    // so any transparency is lost.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                    val imgData = ImageDataFactory.create(stream.toByteArray())
                    val image   = Image(imgData)
                    // The usable width is the page width minus the document margins, and
                    // scaleToFit with an unbounded height keeps the aspect ratio, so only wider
                    // images shrink.
                    val maxW    = doc.defaultPageSize.width - pdf.leftMargin - pdf.rightMargin
                    if (image.imageWidth > maxW) image.scaleToFit(maxW, Float.MAX_VALUE)
                    image.setHorizontalAlignment(HorizontalAlignment.CENTER)
                    pdf.add(image)
                    pdf.add(Paragraph(" ").setMarginBottom(8f))
                    bitmap.recycle()
                }
            } catch (_: Exception) {}
        }

        // The heading and text block appear only when there is non-blank text, so a PDF with only
        // images is possible.
        if (text.isNotBlank()) {
            pdf.add(Paragraph("── Texto reconocido ──").setBold().setFontSize(12f)
                .setMarginTop(10f).setMarginBottom(10f))
            text.lines().forEach { line ->
                pdf.add(if (line.isBlank()) Paragraph(" ").setMarginBottom(2f)
                        else Paragraph(line).setFontSize(11f).setMarginBottom(4f))
            }
        }

        pdf.close()
        ConversionHistoryRepository.saveConversion(output.name, "PDF", output)
        return ConversionResult.Success(output)
    }

    /**
     * Delegates to the text-only PDF path, so the file naming and the history record match
     * PDF_TEXT_ONLY.
     */
    suspend fun saveAsPdf(context: Context, text: String, originalName: String): ConversionResult =
        savePdfTextOnly(context, text)
}
