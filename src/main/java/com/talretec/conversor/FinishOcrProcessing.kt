/*
 * Applies a finished OCR run to Compose state, either setting an error message or filling the
 * text, labels and result flag.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun finishOcrProcessing(combinedText: String, uniqueLabels: List<String>,
    hasError: Boolean, context: Context,
    isProcessing: MutableState<Boolean>, errorMsg: MutableState<String>,
    ocrMode: MutableState<OcrMode>, editableText: MutableState<String>,
    imageLabels: MutableState<List<String>>, hasResult: MutableState<Boolean>
) {
    isProcessing.value = false
    // Only when both text and labels are empty is it a failure; hasError picks which message is
    // shown.
    if (combinedText.isBlank() && uniqueLabels.isEmpty()) {
        errorMsg.value = if (hasError) "Error al procesar las imágenes."
        else "No se detectó contenido. Intentá con fotos más nítidas."
    } else {
        // Daily counters are incremented only for runs that produced content.
        PremiumManager.incrementDailyOcr(context)
        PremiumManager.incrementDailyCount(context)
        editableText.value =
            OcrProcessor.buildDisplayText(OcrResult.Success(combinedText, uniqueLabels),
                ocrMode.value)
        imageLabels.value = uniqueLabels
        hasResult.value = true
    }
}
