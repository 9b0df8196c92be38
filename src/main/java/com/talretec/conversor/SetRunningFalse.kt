package com.talretec.conversor

import androidx.compose.runtime.MutableState

// Marca la conversión por lotes como terminada.
internal fun setRunningFalse(isRunning: MutableState<Boolean>) {
    // Only this flag changes; items and counts stay as they are.
    isRunning.value = false
}
