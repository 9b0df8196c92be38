package com.talretec.conversor

internal suspend fun saveConversionToHistory(result: ConversionResult) {
    // Any result other than Success throws ClassCastException here.
    val r = result as ConversionResult.Success
    ConversionHistoryRepository.saveConversion(
        r.outputFile.name,
        "PDF",
        r.outputFile
    )
}
