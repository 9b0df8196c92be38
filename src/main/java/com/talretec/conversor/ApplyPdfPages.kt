/*
 * Stores a converted PDF's temporary file and page count into two Compose states for observers.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState
import java.io.File

internal fun applyPdfPages(
    tempFile: File,
    pageCount: Int,
    tempInputFileState: MutableState<File?>,
    totalPagesState: MutableState<Int>
) {
    tempInputFileState.value = tempFile
    totalPagesState.value = pageCount
}
