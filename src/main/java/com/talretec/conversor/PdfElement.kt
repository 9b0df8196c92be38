package com.talretec.conversor

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Modelo de datos para todos los elementos editables del editor de PDF.
 * Cada elemento guarda sus posiciones en ratios relativos al tamaño
 * de la página PDF, de forma que no dependen del tamaño de la pantalla.
 */
sealed class PdfElement {
    /**
     * Every subclass gives id a default of 0, so ids are distinct only when the caller assigns
     * them. Because the subclasses are data classes, id takes part in equals and hashCode, and two
     * elements both left at 0 with the same fields compare equal.
     */
    abstract val id: Int
    /**
     * No subclass checks this value, so any Int is accepted here, including a negative one or one
     * past the last page. An element's ratios are measured against this one page's size.
     */
    abstract val pageIndex: Int

    /** Imagen colocada sobre una página. */
    data class ImageElement(
        override val id: Int = 0,
        val bitmap: Bitmap,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float = 0.3f,
        val hRatio: Float = 0.2f,
        val rotation: Float = 0f,
        override val pageIndex: Int
    ) : PdfElement()

    /** Bloque de texto sobre una página. */
    data class TextElement(
        override val id: Int = 0,
        val text: String,
        val xRatio: Float,
        val yRatio: Float,
        override val pageIndex: Int,
        val color: Color = Color.Black,
        val fontSize: Float = 14f,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val font: PdfFont = PdfFont.DEFAULT,
        val align: PdfTextAlign = PdfTextAlign.LEFT,
        val bgColor: Color = Color.Transparent
    ) : PdfElement()

    /** Trazo de dibujo libre. */
    data class DrawElement(
        override val id: Int = 0,
        val paths: List<List<Offset>>,
        override val pageIndex: Int,
        val color: Color = Color.Black,
        val strokePx: Float = 3f,
        val xRatios: List<List<Float>> = emptyList(),
        val yRatios: List<List<Float>> = emptyList()
    ) : PdfElement()

    /** Rectángulo, con o sin relleno. */
    data class RectElement(
        override val id: Int = 0,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float,
        val hRatio: Float,
        override val pageIndex: Int,
        val color: Color = Color(0xFFFF6B00),
        val filled: Boolean = false
    ) : PdfElement()

    /** Línea recta con grosor configurable. */
    data class LineElement(
        override val id: Int = 0,
        val x1Ratio: Float,
        val y1Ratio: Float,
        val x2Ratio: Float,
        val y2Ratio: Float,
        override val pageIndex: Int,
        val color: Color = Color(0xFFFF6B00),
        val strokePx: Float = 2f
    ) : PdfElement()

    /** Círculo definido por posición y radio en ratios de la página. */
    data class CircleElement(
        override val id: Int = 0,
        val xRatio: Float,
        val yRatio: Float,
        val rRatio: Float,
        override val pageIndex: Int,
        val color: Color = Color(0xFFFF6B00)
    ) : PdfElement()

    /** Zona rectangular de borrado sobre una página. */
    data class EraseElement(
        override val id: Int = 0,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float,
        val hRatio: Float,
        override val pageIndex: Int
    ) : PdfElement()
}
