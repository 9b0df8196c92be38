package com.talretec.conversor

import java.io.File

internal suspend fun savePdfHistory(output: File) {
    // The file name is the entry title, under the fixed label "PDF editado".
    ConversionHistoryRepository.saveConversion(output.name, "PDF editado", output)
}
