/*
 * Saves the edited text, labels and source images in the chosen format and mode through
 * OcrProcessor, then reports the result through showConversionResult on the main dispatcher.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun saveOutputAndShowResult(
    context: Context,
    editableText: MutableState<String>,
    imageLabels: MutableState<List<String>>,
    selectedUris: MutableState<List<Uri>>,
    outputFormat: MutableState<OcrOutputFormat>,
    ocrMode: MutableState<OcrMode>,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String>
) {
    val result = OcrProcessor.saveOutput(context, editableText.value, imageLabels.value,
        selectedUris.value, outputFormat.value, ocrMode.value)
    // Only the state update is moved to the main dispatcher; the save runs in the caller's
    // context.
    withContext(Dispatchers.Main) {
        showConversionResult(result, outputFile, errorMsg)
    }
}
