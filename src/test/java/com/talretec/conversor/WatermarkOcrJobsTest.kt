/*
 * Drives the watermark and OCR screens inside MainActivity and checks the files they write. image
 * renders black text on a white 900 by 300 PNG so that OCR has known content, and xObjects counts
 * the image resources on page 1 to detect an image watermark. The watermark tests cover page
 * selection, the premium lock, an image mark with preview, and direct calls to
 * WatermarkManager.applyToFile with configs that must mark nothing. The OCR tests process drawn
 * images through the screen, save a PDF, and check the daily limit and the empty-result message.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfName
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.Paragraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class WatermarkOcrJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun image(name: String, vararg lines: String): Uri {
        val bmp = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true }
        // Line i gets its baseline at 110 + 100·i, so two lines sit at 110 and 210, inside the
        // 300-pixel height.
        lines.forEachIndexed { i, l -> Canvas(bmp).drawText(l, 30f, 110f + i * 100f, paint) }
        val f = File(ctx.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return Uri.fromFile(f)
    }

    private fun xObjects(file: File) = PdfDocument(PdfReader(file)).use { it.getPage(1).resources.getResourceNames(PdfName.XObject).size }

    @Test
    fun textWatermarkOnTheChosenPagesThroughTheScreen() {
        signIn()
        var premiumAsked = false
        rule.showInApp(FakePicker(testPdf("contrato.pdf", "Clausula uno", "Clausula dos"))) {
            WatermarkScreen(onBack = {}, onPremiumClick = { premiumAsked = true })
        }
        rule.onNodeWithText("📄 Elegir PDF").performClick()
        // Both pages start selected.
        rule.waitForText("PÁGINAS (2 de 2)")
        // Toggling 1 and then 2 clears the whole selection.
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("2").performClick()
        // No page chosen: nothing to apply.
        rule.onNodeWithText("💧 Aplicar marca de agua").assertIsNotEnabled()
        // Selects page 1 alone again, so only the first page should be marked.
        rule.onNodeWithText("1").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("borrador")
        // Free users: the advanced controls lead to Premium.
        rule.onNodeWithText("👁 Vista previa 🔒").performClick()
        assertTrue(premiumAsked)
        rule.onNodeWithText("💧 Aplicar marca de agua").assertIsEnabled().performClick()
        rule.waitForText("Marca de agua aplicada")

        val out = newestOutput("watermark")
        val texts = pageTexts(out)
        // The typed borrador is written in capitals, next to page 1's own text.
        assertTrue(texts[0], texts[0].contains("BORRADOR") && texts[0].contains("Clausula uno"))
        assertFalse(texts[1].contains("BORRADOR"))
        // One applied watermark counts as exactly one daily use.
        assertEquals(1, PremiumManager.getDailyCount(ctx))
        rule.waitUntil(10_000) { historyHas(out.name) }
    }

    @Test
    fun premiumImageWatermarkWithPreview() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The premium flag is written to Firestore and also activated locally before the screen
        // opens.
        FirebaseFirestore.getInstance().collection("usuarios").document(uid).set(mapOf("premium" to true))
        runBlocking { PremiumManager.activatePremium(ctx) }
        val picker = FakePicker(testPdf("plano.pdf", "Plano general"))
        rule.showInApp(picker) { WatermarkScreen(onBack = {}, onPremiumClick = {}) }
        rule.onNodeWithText("📄 Elegir PDF").performClick()
        rule.waitForText("PÁGINAS (1 de 1)")
        rule.onNodeWithText("🖼 Imagen").performClick()
        // The same picker answered with the PDF, so switching its result makes the next launch
        // return the logo.
        picker.result = image("logo.png", "LOGO")
        rule.onNodeWithText("🖼 Elegir imagen").performClick()
        rule.waitForText("🖼 Cambiar imagen")
        rule.onNodeWithText("👁 Vista previa").performClick()
        rule.waitUntil(20_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Vista previa")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("💧 Aplicar marca de agua").performClick()
        rule.waitForText("Marca de agua aplicada")
        // The image mark adds exactly one XObject to the page.
        assertEquals(1, xObjects(newestOutput("watermark")))
    }

    @Test
    fun emptyPageSetAndImageWithoutBitmapMarkNothing() {
        val src = File(ctx.cacheDir, "src.pdf").apply { Document(PdfDocument(PdfWriter(this))).apply { add(Paragraph("Texto")) }.close() }
        // Calls applyToFile directly, without the screen, and writes every call to its own output
        // named with nanoTime.
        fun mark(config: WatermarkConfig) = File(ctx.cacheDir, "out_${System.nanoTime()}.pdf").also {
            WatermarkManager.applyToFile(src, it, config)
        }
        // An empty page set leaves every page unmarked.
        assertFalse(pageTexts(mark(WatermarkConfig(text = "SELLO", pages = emptySet())))[0].contains("SELLO"))
        // An image watermark with no bitmap adds no image resource.
        assertEquals(0, xObjects(mark(WatermarkConfig(type = WatermarkType.IMAGE, imageBitmap = null))))
    }

    @Test
    fun ocrOfTwoDrawnImagesThroughTheScreen() {
        signIn()
        // The picker answers with a list of two Uris, which is the multi-select result.
        rule.showInApp(FakePicker(listOf(image("a.png", "HOLA MUNDO"), image("b.png", "FACTURA NUMERO 4521")))) { OcrScreen(onBack = {}) }
        rule.onNodeWithText("🖼 Galería").performClick()
        rule.onNodeWithText("✨ Ambos").performClick()
        rule.onNodeWithText("🔍 Procesar").performClick()
        rule.waitForText("Análisis visual")
        // Reads the editable text of the result field, which holds the combined output.
        val text = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // ── Imagen 2 ── separates the second image's text, and Fondo claro comes from the visual
        // analysis of the white background.
        listOf("HOLA MUNDO", "FACTURA", "4521", "── Imagen 2 ──", "Fondo claro").forEach { assertTrue(text, text.contains(it)) }
        // Two images processed in one run count as one OCR use.
        assertEquals(1, PremiumManager.getDailyOcr(ctx))

        rule.onNodeWithText("PDF con imágenes").performClick()
        rule.onNodeWithText("💾 Guardar").performClick()
        rule.waitForText("Archivo guardado")
        val out = newestOutput("ocr")
        // The saved PDF carries the recognised text, checked across all its pages joined together.
        assertTrue(pageTexts(out).joinToString().contains("HOLA MUNDO"))
        rule.waitUntil(10_000) { historyHas(out.name) }
    }

    @Test
    fun ocrDailyLimitAndNothingRecognised() {
        signIn()
        // Five uses reach the free daily OCR limit.
        repeat(5) { PremiumManager.incrementDailyOcr(ctx) }
        // A blank white image with no lines drawn on it.
        rule.showInApp(FakePicker(listOf(image("blanca.png")))) { OcrScreen(onBack = {}) }
        rule.onNodeWithText("🖼 Galería").performClick()
        rule.onNodeWithText("🔍 Procesar").performClick()
        rule.waitForText("límite diario de OCR")

        ctx.getSharedPreferences("premium_prefs", 0).edit().clear().commit()
        rule.onNodeWithText("🔍 Procesar").performClick()
        rule.waitForText("No se detectó contenido. Intentá con fotos más nítidas.")
        // A run that recognises nothing does not count a use.
        assertEquals(0, PremiumManager.getDailyOcr(ctx))
    }
}
