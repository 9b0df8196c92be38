/*
 * Flags an import as running and clears the old message on the caller's thread, then runs
 * importFile, which receives both states, on the IO dispatcher.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importSelectedFile(
    context: Context,
    uri: Uri,
    isImporting: MutableState<Boolean>,
    importMsg: MutableState<String>
) {
    isImporting.value = true
    importMsg.value = ""
    withContext(Dispatchers.IO) {
        importFile(context, uri, importMsg, isImporting)
    }
}
