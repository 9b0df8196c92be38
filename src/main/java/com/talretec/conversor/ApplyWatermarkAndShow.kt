/*
 * Copies the current watermark settings from Compose state into a WatermarkConfig and applies them
 * with WatermarkManager.applyWatermark to the selected document. The result then goes to
 * handleConversionResult on the main thread. The watermarking runs on the caller's dispatcher, so
 * callers pick its thread.
 */
package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyWatermarkAndShow(
    context: Context,
    wmType: MutableState<WatermarkType>,
    wmText: MutableState<String>,
    wmImageBitmap: MutableState<Bitmap?>,
    wmOpacity: MutableState<Float>,
    wmFontSize: MutableState<Float>,
    wmPosition: MutableState<WatermarkPosition>,
    wmColor: MutableState<WatermarkColor>,
    wmImageScale: MutableState<Float>,
    selectedPages: MutableState<Set<Int>>,
    selectedUri: MutableState<Uri?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String?>
) {
    // Text is uppercased, and blank text becomes a single space, so the config never carries empty
    // text.
    val config = WatermarkConfig(
        wmType.value,
        wmText.value.uppercase().ifBlank { " " },
        wmImageBitmap.value,
        wmOpacity.value,
        wmFontSize.value,
        wmPosition.value,
        wmColor.value,
        wmImageScale.value,
        selectedPages.value
    )
    // Throws NullPointerException when no document Uri is selected.
    val result = WatermarkManager.applyWatermark(context, selectedUri.value!!, config)
    withContext(Dispatchers.Main) {
        handleConversionResult(result, context, scope, isLoading, outputFile, errorMsg)
    }
}
