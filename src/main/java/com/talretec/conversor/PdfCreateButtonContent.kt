/*
 * Draws the label of the PDF-creation button inside a Row: while isProcessing is true it shows a
 * small white spinner, otherwise a white text label in the bebasNeue font.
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

@Composable
internal fun RowScope.PdfCreateButtonContent(isProcessing: MutableState<Boolean>) {
    // Reading isProcessing.value here makes the content recompose when the flag changes, so the
    // spinner and the label swap on their own.
    if (isProcessing.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("\ud83d\udcbe CREAR PDF", color = Color.White, fontSize = 15.sp,
        fontFamily = bebasNeue, letterSpacing = 1.sp)
}
