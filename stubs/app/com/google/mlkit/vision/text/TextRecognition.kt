// Stand-in for ML Kit text recognition: the called members only. The recognizer hands the image to
// Debian's tesseract (packages tesseract-ocr, tesseract-ocr-spa, tesseract-ocr-eng) for the real text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File

interface TextRecognizerOptionsInterface

/**
 * Only the whole text is kept, without ML Kit's blocks and lines.
 */
class Text internal constructor(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = try {
        val input = File.createTempFile("ocr_in_", ".img").apply { writeBytes(image.encoded) }
        try {
            val proc = ProcessBuilder("tesseract", input.absolutePath, "stdout", "-l", "spa+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) throw IllegalStateException("tesseract terminó con código ${proc.exitValue()}")
            Tasks.forResult(Text(out.trim()))
        } finally {
            input.delete()
        }
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    // Each call runs its own tesseract process, so the client holds nothing to release.
    override fun close() = Unit
}

object TextRecognition {
    /**
     * The options are ignored; every client is the same recognizer.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer()
}
