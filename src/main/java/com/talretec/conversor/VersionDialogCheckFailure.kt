package com.talretec.conversor

import androidx.compose.runtime.MutableState

/**
 * Ends a failed update check. It clears the in-progress flag, marks that a check has run, and
 * shows a connection error message.
 */
fun versionDialogCheckFailure(
    checking: MutableState<Boolean>,
    checkedOnce: MutableState<Boolean>,
    errorMsg: MutableState<String>
) {
    checking.value = false
    checkedOnce.value = true
    errorMsg.value = "No se pudo verificar. Revisá tu conexión."
}
