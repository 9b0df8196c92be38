package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal suspend fun deleteConversionItem(
    item: ConversionItem,
    items: MutableState<List<ConversionItem>>,
    deleteTarget: MutableState<ConversionItem?>
) {
    // Runs first, so if it throws, the list and pending target stay unchanged.
    ConversionHistoryRepository.deleteConversion(item.id)
    items.value = items.value.filter { it.id != item.id }
    deleteTarget.value = null
}
