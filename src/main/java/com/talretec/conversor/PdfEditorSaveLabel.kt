/*
 * Draws the content of the save button. While processing it shows a small white spinner; otherwise
 * it shows the save text, white when there are elements and muted when the list is empty.
 */
package com.talretec.conversor

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.textMuted

class PdfEditorSaveLabel(
    private val isProcessing: androidx.compose.runtime.MutableState<Boolean>,
    private val elements: androidx.compose.runtime.MutableState<List<PdfElement>>
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Label() {
        // Reading both states here makes the label recompose whenever either changes.
        if (isProcessing.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White, strokeWidth = 2.dp
            )
        } else {
            // An empty element list leaves nothing added to save, so the text is drawn muted.
            val hasElements = elements.value.isNotEmpty()
            Text(
                "💾 GUARDAR PDF",
                color = if (hasElements) Color.White else textMuted,
                fontSize = 15.sp, fontFamily = bebasNeue, letterSpacing = 1.sp
            )
        }
    }
}
