/*
 * Draws the label of a button that reads as deselect while an element is selected and as undo
 * otherwise, dimmed when it has nothing to act on.
 */
package com.talretec.conversor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary

class PdfEditorUndoLabel(
    private val selId: androidx.compose.runtime.MutableState<Int>,
    private val elements: androidx.compose.runtime.MutableState<List<PdfElement>>
) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Label() {
        // Any selId below zero is treated as no selection.
        val isSelected = selId.value >= 0
        val text = if (isSelected) "DESELECT" else "↩ DESHACER"
        // Muted when there is nothing to undo or deselect
        val color = if (elements.value.isEmpty() && !isSelected) textMuted else textPrimary
        Text(text, color = color, fontSize = 13.sp, fontFamily = bebasNeue)
    }
}
