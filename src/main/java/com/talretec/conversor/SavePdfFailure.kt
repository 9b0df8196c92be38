package com.talretec.conversor

import androidx.compose.runtime.MutableState

/**
 * Maneja el error de savePdf: actualiza estados con mensaje de error.
 */
fun savePdfFailure(
    e: Exception,
    errorMsgState: MutableState<String>,
    isProcessingState: MutableState<Boolean>
) {
    // A null exception message appears as "Error: null" in this text.
    errorMsgState.value = "Error: ${e.message}"
    isProcessingState.value = false
}
