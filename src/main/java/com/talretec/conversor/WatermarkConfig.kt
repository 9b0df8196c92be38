/*
 * Groups a watermark's settings, defaulting to gray diagonal text at 0.15 opacity and 48 font
 * size, with no image and a null page set.
 */
package com.talretec.conversor

import android.graphics.Bitmap

data class WatermarkConfig(
    val type: WatermarkType = WatermarkType.TEXT,
    val text: String = "CONFIDENCIAL",
    val imageBitmap: Bitmap? = null,
    val opacity: Float = 0.15f,
    val fontSize: Float = 48f,
    val position: WatermarkPosition = WatermarkPosition.DIAGONAL,
    val color: WatermarkColor = WatermarkColor.GRAY,
    val imageScale: Float = 0.30f,
    val pages: Set<Int>? = null
)
