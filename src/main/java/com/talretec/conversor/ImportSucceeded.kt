/*
 * Sets the success message with the imported name, reloads the history into items, then clears the
 * importing flag.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun importSucceeded(
    name: String,
    importMsg: MutableState<String?>,
    context: Context,
    items: MutableState<List<ConversionItem>>,
    isImporting: MutableState<Boolean>
) {
    importMsg.value = "✅ \"$name\" importado al historial"
    reloadHistory(context, items)
    isImporting.value = false
}
