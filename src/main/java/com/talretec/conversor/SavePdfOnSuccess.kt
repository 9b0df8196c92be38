/*
 * Records a finished PDF operation by setting the output file, clearing the processing flag and
 * showing the result, then increments PremiumManager's daily count and starts an IO job for the
 * history entry.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun savePdfOnSuccess(
    output: File,
    context: Context,
    scope: CoroutineScope,
    outputFile: MutableState<File?>,
    isProcessing: MutableState<Boolean>,
    showResult: MutableState<Boolean>
): Job {
    outputFile.value = output
    isProcessing.value = false
    showResult.value = true
    PremiumManager.incrementDailyCount(context)
    // Recorded on the caller's scope so the result is shown without waiting for it
    return scope.launch(Dispatchers.IO) {
        // Saves the entry labelled "PDF editado"; the returned Job lets callers join or cancel it.
        savePdfHistory(output)
    }
}
