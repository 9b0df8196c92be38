package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal fun savePdfFailure(
    e: Exception,
    errorMsg: MutableState<String>,
    isProcessing: MutableState<Boolean>
) {
    // A message-less exception shows as "Error: null".
    errorMsg.value = "Error: ${e.message}"
    isProcessing.value = false
}
