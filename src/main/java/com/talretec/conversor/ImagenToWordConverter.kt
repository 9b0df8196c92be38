/*
 * Runs ML Kit Latin text recognition on an image URI and writes the recognized text into a .docx
 * with Apache POI. Recognition finishes before any file is touched, so an image without text
 * returns an error and leaves no output. Otherwise the document gets a centered bold title, an
 * empty spacer paragraph and one paragraph per recognized line.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.FileOutputStream

object ImagenToWordConverter {

    suspend fun convert(context: Context, uri: Uri): ConversionResult {
        return try {
            val image = InputImage.fromFilePath(context, uri)

            val recognizer = TextRecognition.getClient(
                TextRecognizerOptions.DEFAULT_OPTIONS
            )

            // Suspends until ML Kit finishes; a failed task throws and ends up in the catch below.
            // The client is closed once it has answered.
            val result = recognizer.use { it.process(image).await() }
            val text = result.text

            if (text.isBlank()) {
                return ConversionResult.Error("No se detectó texto en la imagen")
            }

            // Crear Word con el texto extraído
            val document = XWPFDocument()

            val titleParagraph = document.createParagraph()
            titleParagraph.alignment = ParagraphAlignment.CENTER
            val titleRun = titleParagraph.createRun()
            titleRun.isBold = true
            titleRun.fontSize = 14
            titleRun.setText("Texto extraído de imagen")

            document.createParagraph() // espacio

            // Each line, including empty ones, becomes its own 11pt paragraph, keeping the line
            // breaks ML Kit reported.
            result.text.lines().forEach { line ->
                val paragraph = document.createParagraph()
                val run = paragraph.createRun()
                run.fontSize = 11
                run.setText(line)
            }

            val outputFile = FileHelper.createOutputFile(context, "convertido", "docx")
            FileOutputStream(outputFile).use { stream ->
                document.write(stream)
            }
            // The stream is already closed by use; closing the XWPFDocument afterwards releases
            // its resources.
            document.close()

            ConversionResult.Success(outputFile)

        } catch (e: Exception) {
            // Failures from opening the image, running the recognizer or writing the file all end
            // here as an Error.
            ConversionResult.Error(e.message ?: "Error al convertir imagen a Word")
        }
    }
}
