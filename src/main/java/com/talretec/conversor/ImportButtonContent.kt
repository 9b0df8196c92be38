/*
 * Shows the inside of the import button: a small orange spinner while isImporting is true, or else
 * the orange label. The caller's flag alone decides which one appears.
 */
package com.talretec.conversor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent

/**
 * Declared on RowScope, so it can only be called inside a Row-scoped content lambda, such as a
 * button's content.
 */
@Composable
fun RowScope.ImportButtonContent(isImporting: Boolean) {
    if (isImporting) {
        CircularProgressIndicator(
            modifier    = Modifier.size(18.dp),
            color       = orangeAccent,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text        = "📥 IMPORTAR ARCHIVO EDITADO",
            color       = orangeAccent,
            fontSize    = 13.sp,
            fontFamily  = bebasNeue,
            letterSpacing = 1.sp
        )
    }
}
