/*
 * Stores a rendered preview bitmap in Compose state, then clears the preview loading flag.
 */
package com.talretec.conversor

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal fun applyPreview(
    bmp: Bitmap,
    previewBitmap: MutableState<Bitmap?>,
    isLoadingPreview: MutableState<Boolean>
) {
    previewBitmap.value = bmp
    isLoadingPreview.value = false
}
