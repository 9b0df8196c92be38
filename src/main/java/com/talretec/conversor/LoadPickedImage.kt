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
    // Decoding returns null for unreadable images, which then clears the stored bitmap.
    val bmp = BitmapFactory.decodeStream(
        context.contentResolver.openInputStream(uri)
    )
    // Only the state write moves to Main; decoding stays on the caller's dispatcher.
    withContext(Dispatchers.Main) { setPickedImage(bmp, wmImageBitmap) }
}
