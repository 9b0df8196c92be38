package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal suspend fun deleteConversionItem(
    item: ConversionItem,
    items: MutableState<List<ConversionItem>>,
    deleteTarget: MutableState<ConversionItem?>
) {
    // Runs first, and the item leaves the list only once its record is deleted.
    ConversionHistoryRepository.deleteConversion(item.id).onSuccess {
        items.value = items.value.filter { it.id != item.id }
    }
    deleteTarget.value = null
}
