/*
 * Shows the exception message in importMsg and clears the importing flag.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal suspend fun importFailed(
    e: Exception,
    importMsg: MutableState<String?>,
    isImporting: MutableState<Boolean>
) {
    importMsg.value = "❌ Error al importar: ${e.message}"
    isImporting.value = false
}
