package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Gallery multi-image picker ───────────────────────────────────────────────

// ── Picked thumbnails loader


internal suspend fun loadPickedThumbnails(uris: List<Uri>, context: Context, thumbnails: MutableState<List<Bitmap>>) {
    // Decode each picked image into a thumbnail; images that fail to load are skipped.
    // The finished list is then published on Main.
    val newThumbs = uris.mapNotNull { uri ->
        try {
            // Any exception skips only this URI; surviving thumbnails keep the order of uris.
            val raw = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            // Fixed 200×200 scaling distorts non-square images.
            raw?.let { Bitmap.createScaledBitmap(it, 200, 200, true) }
        } catch (e: Exception) { null }
    }
    withContext(Dispatchers.Main) {
        // Replaces the whole list; an empty uris list clears the thumbnails.
        thumbnails.value = newThumbs
    }
}
