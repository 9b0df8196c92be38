/*
 * Maps a conversion result onto state: success stores the output file and clears any error, while
 * an error only sets the message and leaves the previous file.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState
import java.io.File

internal fun showConversionResult(result: ConversionResult,
    outputFile: MutableState<File?>, errorMsg: MutableState<String>) {
    when (result) {
        is ConversionResult.Success -> { outputFile.value = result.outputFile; errorMsg.value = "" }
        is ConversionResult.Error   -> { errorMsg.value = result.message }
    }
}
