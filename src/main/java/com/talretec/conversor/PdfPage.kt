/*
 * Describes one page by index, background color and size; defaults are white A4 portrait.
 */
package com.talretec.conversor

import androidx.compose.ui.graphics.Color

internal data class PdfPage(
    val index: Int,
    val bgColor: Color = Color.White,
    val pageSize: PdfPageSize = PdfPageSize.A4_PORTRAIT
)
