/*
 * Draws the inside of the review submit button: a small white spinner while a send is in progress,
 * otherwise the label.
 */
package com.talretec.conversor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.textMuted

@Composable
internal fun RowScope.ReviewButtonContent(sending: MutableState<Boolean>, rating: MutableState<Int>) {
    // While sending, the spinner replaces the label entirely, so the button shows no text.
    if (sending.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // The label turns white once a rating above zero is chosen; at zero it stays muted.
        Text("ENVIAR RESEÑA",
            color = if (rating.value > 0) Color.White else textMuted,
            fontSize = 14.sp, fontFamily = bebasNeue, letterSpacing = 1.sp)
    }
}
