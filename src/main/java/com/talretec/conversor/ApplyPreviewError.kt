/*
 * Ends preview loading and records a failed-preview error message.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal fun applyPreviewError(
    e: Exception,
    isLoadingPreview: MutableState<Boolean>,
    errorMsg: MutableState<String?>
) {
    isLoadingPreview.value = false
    // A null exception message appears in the text as the word null.
    errorMsg.value = "Error en vista previa: ${e.message}"
}
