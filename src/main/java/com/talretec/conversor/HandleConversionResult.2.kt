package com.talretec.conversor

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun handleConversionResult(
    result: ConversionResult,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String?>
) {
    // Loading ends before branching, so both success and error stop the spinner.
    isLoading.value = false
    when (result) {
        is ConversionResult.Success -> {
            outputFile.value = result.outputFile
            // The daily count rises only on success.
            PremiumManager.incrementDailyCount(context)
            // The history write runs on IO in the caller's scope and is not awaited.
            scope.launch(Dispatchers.IO) { saveConversionToHistory(result) }
        }
        is ConversionResult.Error -> errorMsg.value = result.message
    }
}
