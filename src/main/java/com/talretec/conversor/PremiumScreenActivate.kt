/*
 * Runs premium activation, which refreshes the cached premium flag, then switches to the main
 * dispatcher to update the Compose states that back the screen.
 */
package com.talretec.conversor

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Activa premium y muestra el resultado en el hilo principal
suspend fun activateAndVerify(
    context: Context,
    isVerifying: MutableState<Boolean>,
    verifyOk: MutableState<Boolean>,
    verifyMsg: MutableState<String>
) {
    val activated = PremiumManager.activatePremium(context)
    withContext(Dispatchers.Main) {
        showVerifyResult(activated, isVerifying, verifyOk, verifyMsg)
    }
}
