/*
 * Drives the PDF editor and the PDF creator by taps, drags and typed text, then opens the written
 * PDFs with iText to check their text, vector operators and image resources. openEditor seeds the
 * editor through ViewerState.editorPath, then waits until the page counter appears and every
 * indeterminate spinner is gone. Touches always target the page area by its test tag, and press
 * waits for idle after each click, so the next lookup sees the recomposed tree. Outputs are found
 * by name prefix, and history entries are polled because they are stored after the success
 * message.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfName
import com.itextpdf.kernel.pdf.PdfReader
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

/** The PDF editor and the PDF creator, driven through their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1000dp")
class PdfEditorCreatorJobsTest {
    /**
     * Order 0 registers the activity that the order-1 compose rule launches.
     */
    @get:Rule(order = 0)
    val host = hostActivity()
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Unlike assertExists, this returns false instead of failing when no node matches.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun press(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /**
     * Decodes the raw content stream as ISO-8859-1, one char per byte, so the drawing operators
     * can be matched with a regex; page numbers start at 1.
     */
    private fun pageContent(file: File, page: Int) =
        PdfDocument(PdfReader(file)).use { String(it.getPage(page).contentBytes, Charsets.ISO_8859_1) }

    /** A tap on the page area, then [text] typed into the inline editor and confirmed. */
    private fun typeText(tag: String, text: String) {
        rule.onNodeWithTag(tag).performTouchInput { click(center) }
        rule.onNode(hasSetTextAction()).performTextInput(text)
        press("✓")
    }

    /**
     * A 300 ms diagonal drag of 120 by 80 pixels, centred on the tagged area.
     */
    private fun dragOn(tag: String) =
        rule.onNodeWithTag(tag).performTouchInput { swipe(center - Offset(60f, 40f), center + Offset(60f, 40f), 300) }

    private fun history(type: String) = runBlocking {
        ConversionHistoryRepository.getRecentConversions(100).getOrThrow().filter { it.fileType == type }
    }

    private fun openEditor(pages: Int) {
        // Page n carries the text Original n, so the original content can be recognised in the
        // output.
        ViewerState.editorPath = testPdf("entrada.pdf", *Array(pages) { "Original ${it + 1}" }).path!!
        val png = File(ctx.cacheDir, "foto.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        rule.show(FakePicker(Uri.fromFile(png))) { PdfEditorScreen(onBack = {}) }
        rule.waitForText("1 / $pages")
        // Tools are used only after the page has rendered, which is when no indeterminate progress
        // bar remains.
        rule.waitUntil(30_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun textShapeAndImageAreSavedOnTheOpenedPdf() {
        signIn()
        val before = PremiumManager.getDailyCount(ctx)
        openEditor(pages = 2)
        press("T Texto")
        typeText("pagina", "Hola editor")
        press("⬜ Forma")
        dragOn("pagina")
        press("╱ Línea")
        // A 160-pixel horizontal swipe below the centre draws the line.
        rule.onNodeWithTag("pagina").performTouchInput { swipe(center + Offset(-80f, 60f), center + Offset(80f, 60f), 300) }
        press("🖼️ Imagen")
        // The picker answers with the 40 by 30 PNG, and the rotate control appears once the image
        // is placed.
        press("➕ Agregar imagen")
        rule.waitForText("⟳ Girar")
        press("💾 GUARDAR PDF")
        rule.waitForText("PDF guardado")

        val out = newestOutput("editado")
        val texts = pageTexts(out)
        assertEquals(2, texts.size)
        assertTrue(texts[0], texts[0].contains("Hola editor") && texts[0].contains("Original 1"))
        // re followed by S is a stroked rectangle from the shape tool, and m x y l S below it is a
        // stroked straight line.
        assertTrue(Regex("""re\s+S""").containsMatchIn(pageContent(out, 1)))
        assertTrue(Regex("""m\s+[\d.]+\s+[\d.]+\s+l\s+S""").containsMatchIn(pageContent(out, 1)))
        // The inserted image shows up as an XObject resource on page 1.
        PdfDocument(PdfReader(out)).use { assertFalse(it.getPage(1).resources.getResourceNames(PdfName.XObject).isEmpty()) }
        // One save counts as exactly one daily use.
        assertEquals(before + 1, PremiumManager.getDailyCount(ctx))
        rule.waitUntil(10_000) { history("PDF editado").any { it.fileName == out.name } }
    }

    @Test
    fun editorUndoDeselectsFirstThenRemovesAndAnEmptyEditCannotBeSaved() {
        openEditor(pages = 1)
        // With no elements on the page, the save button starts disabled.
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsNotEnabled()
        press("T Texto")
        typeText("pagina", "Uno")
        press("↖ Selec.")
        // Taps a little right of and above the centre, on the text placed by the earlier centre
        // tap, which selects it.
        rule.onNodeWithTag("pagina").performTouchInput { click(center + Offset(20f, -5f)) }
        rule.waitForIdle()
        press("DESELECT")
        assertFalse(exists("DESELECT"))
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsEnabled()
        // Once the selection is cleared, undo removes the text itself, which leaves nothing to
        // save.
        press("↩ DESHACER")
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsNotEnabled()
        assertFalse(exists("Uno"))
    }

    @Test
    fun twoPageDocumentWithTextAndShapeIsCreated() {
        signIn()
        rule.show(FakePicker(null)) { PdfCreatorScreen(onBack = {}) }
        // The creator takes text on the first tap without the text tool being chosen.
        typeText("lienzo", "Pagina uno")
        press("⬜ Rect.")
        dragOn("lienzo")
        // Adds page 2 and makes it the target of the next text.
        press("+ Página")
        press("T Texto")
        typeText("lienzo", "Pagina dos")
        press("💾 CREAR PDF")
        rule.waitForText("PDF creado")

        val out = newestOutput("documento")
        val texts = pageTexts(out)
        assertEquals(2, texts.size)
        // Each text must appear only on the page it was typed on.
        assertTrue(texts[0], texts[0].contains("Pagina uno") && !texts[0].contains("Pagina dos"))
        assertTrue(texts[1], texts[1].contains("Pagina dos"))
        assertTrue(Regex("""re\s+S""").containsMatchIn(pageContent(out, 1)))
        rule.waitUntil(10_000) { history("PDF creado").any { it.fileName == out.name } }
    }

    @Test
    fun creatorEmptyDocumentAndPageDeleteKeepsOnePageWithItsElements() {
        rule.show(FakePicker(null)) { PdfCreatorScreen(onBack = {}) }
        // An untouched creator still writes a PDF with one page and no text.
        press("💾 CREAR PDF")
        rule.waitForText("PDF creado")
        val empty = newestOutput("documento")
        assertEquals(listOf(""), pageTexts(empty).map { it.trim() })

        press("+ Página")
        typeText("lienzo", "Queda")
        // The first × deletes page 1, the empty one, and keeps the page that holds Queda; with a
        // single page left, no × is offered.
        rule.onAllNodesWithText("×")[0].performClick()
        rule.waitForIdle()
        assertTrue(exists("1 pág") && exists("1 el"))
        assertFalse(exists("×"))
        // Switches from A4 portrait to Letter landscape, whose width is 792 points.
        press("📏 A4 ↕")
        press("Carta ↔")
        press("💾 CREAR PDF")
        // Polls until a new output, different from the empty one, exists and its name is shown on
        // screen.
        rule.waitUntil(20_000) { newestOutput("documento").let { it != empty && exists(it.name) } }
        assertEquals(listOf("Queda"), pageTexts(newestOutput("documento")).map { it.trim() })
        PdfDocument(PdfReader(newestOutput("documento"))).use { assertEquals(792f, it.getPage(1).pageSize.width) }
    }
}
