/*
 * Stores a success in history, reading the name and target label when it runs, not when launched.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState

internal suspend fun saveConversion(
    result: ConversionResult.Success,
    selectedName: MutableState<String>,
    toFormat: MutableState<ConvertFormat>,
) {
    ConversionHistoryRepository.saveConversion(selectedName.value, toFormat.value.label, result.outputFile)
}
