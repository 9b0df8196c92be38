/*
 * Stores the picked bitmap as the watermark image. A null bitmap clears it.
 */
package com.talretec.conversor

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal fun setPickedImage(bmp: Bitmap?, wmImageBitmap: MutableState<Bitmap?>) {
    wmImageBitmap.value = bmp
}
