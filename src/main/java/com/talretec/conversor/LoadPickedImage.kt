/*
 * Decodes a picked image from its content Uri and stores it as the watermark image. An overload
 * hands the editor case to PdfEditorImagePicker.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    wmImageBitmap: MutableState<Bitmap?>
) {
    // Decoding runs on the calling dispatcher. Undecodable data yields a null bitmap, which clears
    // the watermark image.
    val bmp = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    // Only the state write moves to the main thread.
    withContext(Dispatchers.Main) { setPickedImage(bmp, wmImageBitmap) }
}

// The editor's form: the picked image becomes a new, selected image element of the current page.
internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    elements: MutableState<List<PdfElement>>,
    nextId: MutableState<Int>,
    currentPage: MutableState<Int>,
    selId: MutableState<Int>
) = PdfEditorImagePicker(context, uri, elements, nextId, currentPage, selId).pick()
