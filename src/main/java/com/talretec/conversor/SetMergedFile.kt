package com.talretec.conversor

import androidx.compose.runtime.MutableState
import java.io.File

// Guarda el archivo fusionado en el estado de la pantalla.
internal fun setMergedFile(mergedFile: MutableState<File?>, merged: File) {
    // Replaces any earlier merged file held in this state.
    mergedFile.value = merged
}
