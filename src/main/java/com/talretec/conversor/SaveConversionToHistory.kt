/*
 * Saves a successful conversion's output file to history as PDF. Any other result type throws
 * ClassCastException.
 */
package com.talretec.conversor

internal suspend fun saveConversionToHistory(result: ConversionResult) {
    val success = result as ConversionResult.Success
    ConversionHistoryRepository.saveConversion(
        success.outputFile.name,
        "PDF",
        success.outputFile
    )
}
