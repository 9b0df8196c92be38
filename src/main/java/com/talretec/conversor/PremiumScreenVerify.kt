package com.talretec.conversor

import androidx.compose.runtime.MutableState

// Actualiza los estados de la pantalla con el resultado de la verificación
fun showVerifyResult(
    activated: Boolean,
    isVerifying: MutableState<Boolean>,
    verifyOk: MutableState<Boolean>,
    verifyMsg: MutableState<String>
) {
    // The spinner stops in both outcomes.
    isVerifying.value = false
    if (activated) {
        verifyOk.value = true
        verifyMsg.value = "¡Premium activado exitosamente!"
    } else {
        // verifyOk is left as it was, so an earlier true stays set.
        verifyMsg.value = "No encontramos tu pago todavía. Esperá unos minutos e intentá de nuevo."
    }
}
