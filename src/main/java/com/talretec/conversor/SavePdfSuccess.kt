package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Maneja el éxito de savePdf: actualiza estados, suma el uso diario y lanza en IO el trabajo sobre el archivo.
 */
fun CoroutineScope.savePdfSuccess(
    output: File,
    context: Context,
    outputFileState: MutableState<File?>,
    isProcessingState: MutableState<Boolean>
): Job {
    outputFileState.value = output
    isProcessingState.value = false
    PremiumManager.incrementDailyCount(context)
    // Returns at once with a Job the caller can join or cancel; the states above are already set
    // before the write runs.
    return launch(Dispatchers.IO) {
        saveCreatedPdfHistory(output)
    }
}
