package com.talretec.conversor

import androidx.compose.runtime.MutableState
import java.io.File

internal fun applyPdfPages(
    tmp: File,
    pages: Int,
    tempInputFileState: MutableState<File?>,
    totalPagesState: MutableState<Int>
) {
    // Called on the main thread, so both states change together.
    tempInputFileState.value = tmp
    totalPagesState.value = pages
}
