/*
 * Runs OCR on each selected image in order, collects their texts and labels, then switches to the
 * main dispatcher to pass the merged result to finishOcrProcessing.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processSelectedImages(
    selectedUris: MutableState<List<Uri>>, context: Context,
    ocrMode: MutableState<OcrMode>, isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>, editableText: MutableState<String>,
    imageLabels: MutableState<List<String>>, hasResult: MutableState<Boolean>
) {
    val allTexts = mutableListOf<String>(); val allLabels = mutableListOf<String>()
    var hasError = false
    selectedUris.value.forEachIndexed { i, uri ->
        val prefix = if (selectedUris.value.size > 1) "── Imagen ${i + 1} ──\n" else ""
        when (val r = OcrProcessor.processImage(context, uri, ocrMode.value)) {
            is OcrResult.Success -> {
                // Blank texts are skipped, but their labels are still kept.
                if (r.text.isNotBlank()) allTexts.add(prefix + r.text)
                allLabels.addAll(r.imageLabels)
            }
            is OcrResult.Error -> { hasError = true }
        }
    }
    val combinedText = allTexts.joinToString("\n\n")
    val uniqueLabels = allLabels.distinct()
    withContext(Dispatchers.Main) {
        finishOcrProcessing(combinedText, uniqueLabels, hasError, context,
            isProcessing, errorMsg, ocrMode, editableText, imageLabels, hasResult)
    }
}
