/*
 * Fetches the five most recent conversions into recentFiles; on failure the list is emptied, and
 * isLoading is cleared either way.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal suspend fun loadRecentFiles(
    recentFiles: MutableState<List<ConversionItem>>,
    isLoading: MutableState<Boolean>
) {
    val result = ConversionHistoryRepository.getRecentConversions(limit = 5)
    result.fold(
        onSuccess = { list -> recentFiles.value = list },
        onFailure = { recentFiles.value = emptyList() }
    )
    isLoading.value = false
}
