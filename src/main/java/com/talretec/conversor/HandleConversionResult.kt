/*
 * Applies a finished conversion to UI state in two variants. The scope-extension variant sets the
 * output file and a Success or Error state. On success it also bumps the daily count, saves
 * history in the background and posts a notification. The variant taking an explicit scope clears
 * a loading flag, and on error reports through a nullable message.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs on the main thread. */
internal fun CoroutineScope.handleConversionResult(
    result: ConversionResult,
    context: Context,
    outputFile: MutableState<File?>,
    conversionState: MutableState<ConversionState>,
    selectedName: MutableState<String>,
    toFormat: MutableState<ConvertFormat>,
) {
    when (result) {
        is ConversionResult.Success -> {
            outputFile.value = result.outputFile
            conversionState.value = ConversionState.Success
            PremiumManager.incrementDailyCount(context)
            // History is saved on an IO coroutine, so the notification is posted without waiting
            // for the save.
            launch(Dispatchers.IO) {
                saveConversion(result, selectedName, toFormat)
            }
            IreFirebaseMessagingService.showConversionNotification(context, selectedName.value)
        }
        is ConversionResult.Error -> {
            conversionState.value = ConversionState.Error(result.message)
        }
    }
}

internal fun handleConversionResult(
    result: ConversionResult,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String?>
) {
    // This is cleared before the branch, so both outcomes end the loading state.
    isLoading.value = false
    when (result) {
        is ConversionResult.Success -> {
            outputFile.value = result.outputFile
            PremiumManager.incrementDailyCount(context)
            scope.launch(Dispatchers.IO) { saveConversionToHistory(result) }
        }
        is ConversionResult.Error -> errorMsg.value = result.message
    }
}
