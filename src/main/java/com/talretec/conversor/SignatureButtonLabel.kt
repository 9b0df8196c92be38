/*
 * Fills a button row with a spinner while isProcessing is true. Otherwise it shows a label that
 * prompts the user to tap the PDF until tapPosition holds a point, and then asks the user to
 * confirm the position and sign.
 */
package com.talretec.conversor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.textMuted

@Composable
fun RowScope.SignatureButtonLabel(
    isProcessing: MutableState<Boolean>,
    tapPosition: MutableState<Offset?>
) {
    if (isProcessing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = if (tapPosition.value == null) "TOCÁ EL PDF PARA POSICIONAR" else "CONFIRMAR POSICIÓN Y FIRMAR",
            color = if (tapPosition.value != null) Color.White else textMuted,
            fontSize = 16.sp,
            fontFamily = bebasNeue,
            letterSpacing = 1.sp
        )
    }
}
