/*
 * Reads the chosen source and target format ids, runs the conversion inside the calling coroutine,
 * then hands the result to handleConversionResult. That function updates the shared Compose state.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the conversion and delivers the result to the main thread.
 */
internal suspend fun CoroutineScope.convertAndHandle(
    context: Context,
    uri: Uri,
    fromFormat: MutableState<ConvertFormat>,
    toFormat: MutableState<ConvertFormat>,
    outputFile: MutableState<File?>,
    conversionState: MutableState<ConversionState>,
    selectedName: MutableState<String>,
) {
    val from = fromFormat.value.id
    val to = toFormat.value.id

    val result = runConversion(context, uri, from, to)

    // Switches to the main dispatcher so the state writes in handleConversionResult run there, as
    // a child of the caller's scope.
    launch(Dispatchers.Main) {
        handleConversionResult(result, context, outputFile, conversionState, selectedName, toFormat)
    }
}
