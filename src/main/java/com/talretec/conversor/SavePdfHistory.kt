package com.talretec.conversor

import java.io.File

internal suspend fun savePdfHistory(output: File) {
    // The file name is the entry title, under the fixed label "PDF editado".
    ConversionHistoryRepository.saveConversion(output.name, "PDF editado", output)
}

// The creator's history entry, written after a new document is created.
internal suspend fun saveCreatedPdfHistory(output: File) {
    ConversionHistoryRepository.saveConversion(output.name, "PDF creado", output)
}
