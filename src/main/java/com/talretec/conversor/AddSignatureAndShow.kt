/*
 * Stamps signature text onto the document at inputUri through SignatureManager, then reports the
 * outcome into Compose state: the busy flag is cleared, and either the output file or the error
 * message is set.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addSignatureAndShow(
    context: Context,
    inputUri: Uri,
    signatureText: String,
    position: SignaturePosition,
    textColor: SignatureTextColor,
    isProcessing: MutableState<Boolean>,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String>
) {
    val result = SignatureManager.addSignatureAtPosition(
        context,
        inputUri,
        signatureText,
        position,
        textColor,
        SignatureBitmapHolder.bitmap
    )
    // Only the state writes are moved to the main thread. The signing call above runs on whatever
    // dispatcher the caller uses.
    withContext(Dispatchers.Main) {
        isProcessing.value = false
        when (result) {
            is ConversionResult.Success -> outputFile.value = result.outputFile
            is ConversionResult.Error -> errorMsg.value = result.message
        }
    }
}
