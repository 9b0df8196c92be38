// Robolectric host stand-in for android.graphics.pdf.PdfRenderer and its Page (Robolectric has none):
// the document is read and its pages drawn into the Bitmap with Apache PDFBox. Switched on for every
// run in src/test/resources/robolectric.properties.
package com.talretec.conversor.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument
    internal lateinit var renderer: PDFRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        document = try {
            Loader.loadPDF(stream.readBytes())
        } catch (e: Exception) {
            throw IOException("file not in PDF format or corrupted", e)
        }
        renderer = PDFRenderer(document)
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Pages may stay open side by side here, where PdfRenderer throws IllegalStateException if
        // the current page was not closed before another is opened.
        if (index !in 0 until document.numberOfPages) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    /**
     * Only the PDFBox document is closed, while PdfRenderer also closes the ParcelFileDescriptor
     * it took ownership of.
     */
    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    private fun box() = owner.document.getPage(index).cropBox

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = box().width.toInt()

    @Implementation
    protected fun getHeight(): Int = box().height.toInt()

    /** Draws the page over the bitmap's pixels: scaled to fill the bitmap when no matrix is given. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // renderMode is ignored and any bitmap config is accepted, where PdfRenderer throws
        // IllegalArgumentException for another mode or a bitmap that is not ARGB_8888.
        val w = destination.width
        val h = destination.height
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // PDFBox clears its area before drawing: draw the page on a transparent layer, then over the pixels.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val lg = layer.createGraphics()
        lg.background = java.awt.Color(0, 0, 0, 0)
        if (transform != null) {
            val v = FloatArray(9).also { transform.getValues(it) }
            lg.transform(AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]))
            owner.renderer.renderPageToGraphics(index, lg)
        } else {
            owner.renderer.renderPageToGraphics(index, lg, w / box().width, h / box().height)
        }
        lg.dispose()
        val g = image.createGraphics()
        destClip?.let { g.clipRect(it.left, it.top, it.width(), it.height()) }
        g.drawImage(layer, 0, 0, null)
        g.dispose()
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() = Unit
}
