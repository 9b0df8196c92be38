/*
 * Decodes the image behind a content URI and, if decoding succeeds, hands it to
 * PdfEditorImageInsert on the main dispatcher to be added and selected.
 */
package com.talretec.conversor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfEditorImagePicker(
    private val context: android.content.Context,
    private val uri: android.net.Uri,
    private val elements: androidx.compose.runtime.MutableState<List<PdfElement>>,
    private val nextId: androidx.compose.runtime.MutableState<Int>,
    private val currentPage: androidx.compose.runtime.MutableState<Int>,
    private val selId: androidx.compose.runtime.MutableState<Int>
) {
    suspend fun pick() {
        try {
            // decodeStream returns null for data it cannot decode, and use closes the stream
            // either way.
            val bmp = context.contentResolver.openInputStream(uri).use { android.graphics.BitmapFactory.decodeStream(it) }
            if (bmp != null) {
                // The shared state holders are updated on the main dispatcher, whatever context
                // pick was called from.
                withContext(Dispatchers.Main) {
                    PdfEditorImageInsert(bmp, elements, nextId, currentPage, selId).addImage()
                }
            }
        } catch (e: Exception) {
            // Images that cannot be read are ignored
        }
    }
}
