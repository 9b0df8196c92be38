// Stand-in for ML Kit's InputImage (the on-device recognizer cannot run off a device): it keeps the
// encoded image bytes so that the TextRecognizer stand-in can hand them to tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

class InputImage private constructor(internal val encoded: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("No se pudo abrir $uri"))

        /**
         * rotationDegrees is ignored here, where ML Kit rotates the image by it before
         * recognition.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }
}
