/*
 * Models the items placed on a page (text, images, signatures, freehand strokes, rectangles,
 * circles and lines) as a sealed hierarchy, so a `when` over CreatorElement must cover every
 * subtype. Each item carries an id and its page index and is placed by values given as fractions
 * of the page, not pixels. Stroke widths, given as strokePx, are not fractions. All subtypes are
 * immutable data classes, so changing an element means copying it.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

sealed class CreatorElement {
    abstract val id: Int          // identificador del elemento
    abstract val pageIndex: Int   // página donde vive

    /**
     * Holds a position but no width or height, unlike the bitmap and box elements.
     */
    data class TextEl(
        override val id: Int,
        override val pageIndex: Int,
        val text: String,
        // Posición como fracción respecto a la página
        val xRatio: Float,
        val yRatio: Float,
        val color: Color = Color.Black,
        val fontSize: Float = 14f,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Boolean = false,
        val font: PdfFont = PdfFont.DEFAULT,
        val align: PdfTextAlign = PdfTextAlign.LEFT,
        val bgColor: Color = Color.Transparent
    ) : CreatorElement()

    /**
     * With the default sizes on a 600 by 800 page, the image covers 0.3 × 600 = 180 by 0.2 × 800 =
     * 160. Equality and copy share the same Bitmap object rather than its pixels.
     */
    data class ImageEl(
        override val id: Int,
        override val pageIndex: Int,
        val bitmap: Bitmap,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float = 0.3f,   // anchura como fracción
        val hRatio: Float = 0.2f,   // altura como fracción
        val rotation: Float = 0f
    ) : CreatorElement()

    /**
     * Same fields as ImageEl but without rotation, and with a flatter default box of 0.3 by 0.1.
     */
    data class SignEl(
        override val id: Int,
        override val pageIndex: Int,
        val bitmap: Bitmap,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float = 0.3f,
        val hRatio: Float = 0.1f
    ) : CreatorElement()

    /**
     * Each stroke can be held twice, as Offsets in paths and as matching fractions in xRatios and
     * yRatios. The ratio lists default to empty, so an element built from paths alone has no
     * fractions.
     */
    data class DrawEl(
        override val id: Int,
        override val pageIndex: Int,
        // Trazos como listas de puntos
        val paths: List<List<Offset>>,
        val color: Color = Color.Black,
        val strokePx: Float = 3f,
        // Coordenadas de los trazos como fracciones
        val xRatios: List<List<Float>> = emptyList(),
        val yRatios: List<List<Float>> = emptyList()
    ) : CreatorElement()

    /**
     * Width and height have no defaults here and must be given.
     */
    data class RectEl(
        override val id: Int,
        override val pageIndex: Int,
        val xRatio: Float,
        val yRatio: Float,
        val wRatio: Float,
        val hRatio: Float,
        val color: Color = Color.Black,
        val filled: Boolean = false,
        val strokePx: Float = 3f
    ) : CreatorElement()

    /**
     * Sized by a single rRatio instead of a width and height pair.
     */
    data class CircleEl(
        override val id: Int,
        override val pageIndex: Int,
        val xRatio: Float,
        val yRatio: Float,
        val rRatio: Float,
        val color: Color = Color.Black,
        val filled: Boolean = false,
        val strokePx: Float = 3f
    ) : CreatorElement()

    /**
     * Its default strokePx of 2 is thinner than the 3 used by the other stroked shapes.
     */
    data class LineEl(
        override val id: Int,
        override val pageIndex: Int,
        val x1Ratio: Float, val y1Ratio: Float,
        val x2Ratio: Float, val y2Ratio: Float,
        val color: Color = Color.Black,
        val strokePx: Float = 2f
    ) : CreatorElement()
}
