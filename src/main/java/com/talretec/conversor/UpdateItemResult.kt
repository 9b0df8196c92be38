/*
 * Replaces the batch item with the same id by a DONE copy holding the output file or an ERROR copy
 * holding the message, then counts one more finished item.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

// Actualiza un item después de recibir su resultado.
internal fun updateItemResult(
    items: MutableState<List<BatchItem>>,
    item: BatchItem,
    result: ConversionResult,
    doneCount: MutableState<Int>
) {
    val list = items.value
    val index = list.indexOfFirst { it.id == item.id }
    // An id not in the list returns here, so the counter is not incremented.
    if (index < 0) return
    val mutable = list.toMutableList()
    mutable[index] = when (result) {
        is ConversionResult.Success -> item.copy(status = BatchItemStatus.DONE, outputFile = result.outputFile)
        is ConversionResult.Error -> item.copy(status = BatchItemStatus.ERROR, message = result.message)
    }
    items.value = mutable
    doneCount.value = doneCount.value + 1
}
