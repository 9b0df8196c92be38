package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Thumbnail decoding ──────────────────────────────────────────────────────


// ── Camera thumbnail


internal suspend fun loadCameraThumbnail(context: Context, uri: Uri, thumbnails: MutableState<List<Bitmap>>) {
    // Opening or decoding errors are not caught here and reach the caller; an undecodable image
    // gives null, which publishes an empty list.
    val raw = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    // Always 200×200, so non-square photos are stretched rather than cropped.
    val thumb = raw?.let { Bitmap.createScaledBitmap(it, 200, 200, true) }
    withContext(Dispatchers.Main) {
        // Publish the new list on the main thread so Compose recomposes
        thumbnails.value = listOfNotNull(thumb)
    }
}
