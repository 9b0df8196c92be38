package com.talretec.conversor

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfName
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.AreaBreak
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs J13 (PDF editor) and J14 (PDF creator), driven through their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1000dp")
class PdfEditorCreatorJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Answers the image picker with [uri], as the gallery would. */
    private class Picker(val uri: Uri?) : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, uri)
            }
        }
    }

    private fun show(content: @Composable () -> Unit) {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun press(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    private fun newest(prefix: String) =
        File(context.filesDir, "Conversor").listFiles { f -> f.name.startsWith(prefix) }!!.maxBy { it.lastModified() }

    private fun pageTexts(file: File) = PdfDocument(PdfReader(file)).use { doc ->
        (1..doc.numberOfPages).map { PdfTextExtractor.getTextFromPage(doc.getPage(it)) }
    }

    private fun pageContent(file: File, page: Int) =
        PdfDocument(PdfReader(file)).use { String(it.getPage(page).contentBytes, Charsets.ISO_8859_1) }

    /** A tap on the page area, then [text] typed into the inline editor and confirmed. */
    private fun typeText(tag: String, text: String) {
        rule.onNodeWithTag(tag).performTouchInput { click(center) }
        rule.onNode(hasSetTextAction()).performTextInput(text)
        press("✓")
    }

    private fun dragOn(tag: String) =
        rule.onNodeWithTag(tag).performTouchInput { swipe(center - Offset(60f, 40f), center + Offset(60f, 40f), 300) }

    private fun history(type: String) = runBlocking {
        ConversionHistoryRepository.getRecentConversions(100).getOrThrow().filter { it.fileType == type }
    }

    private fun signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("x-${System.nanoTime()}@t.com", "secret1")
    }

    private fun openEditor(pages: Int) {
        val pdf = File(context.cacheDir, "entrada.pdf")
        Document(PdfDocument(PdfWriter(pdf))).use { d ->
            for (i in 1..pages) { if (i > 1) d.add(AreaBreak()); d.add(Paragraph("Original $i")) }
        }
        ViewerState.editorPath = pdf.absolutePath
        val png = File(context.cacheDir, "foto.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        show {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(Uri.fromFile(png))) {
                PdfEditorScreen(onBack = {})
            }
        }
        waitFor("1 / $pages")
        rule.waitUntil(30_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun j13_textShapeAndImageAreSavedOnTheOpenedPdf() {
        signIn()
        val before = PremiumManager.getDailyCount(context)
        openEditor(pages = 2)
        press("T Texto")
        typeText("pagina", "Hola editor")
        press("⬜ Forma")
        dragOn("pagina")
        press("🖼️ Imagen")
        press("➕ Agregar imagen")
        waitFor("⟳ Girar")
        press("💾 GUARDAR PDF")
        waitFor("PDF guardado")

        val out = newest("editado")
        val texts = pageTexts(out)
        assertEquals(2, texts.size)
        assertTrue(texts[0], texts[0].contains("Hola editor") && texts[0].contains("Original 1"))
        assertTrue(Regex("""re\s+S""").containsMatchIn(pageContent(out, 1)))
        PdfDocument(PdfReader(out)).use { assertFalse(it.getPage(1).resources.getResourceNames(PdfName.XObject).isEmpty()) }
        assertEquals(before + 1, PremiumManager.getDailyCount(context))
        rule.waitUntil(10_000) { history("PDF editado").any { it.fileName == out.name } }
    }

    @Test
    fun editorUndoDeselectsFirstThenRemovesAndAnEmptyEditCannotBeSaved() {
        openEditor(pages = 1)
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsNotEnabled()
        press("T Texto")
        typeText("pagina", "Uno")
        press("↖ Selec.")
        rule.onNodeWithTag("pagina").performTouchInput { click(center + Offset(20f, -5f)) }
        rule.waitForIdle()
        press("DESELECT")
        assertFalse(exists("DESELECT"))
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsEnabled()
        press("↩ DESHACER")
        rule.onNodeWithText("💾 GUARDAR PDF").assertIsNotEnabled()
        assertFalse(exists("Uno"))
    }

    @Test
    fun j14_twoPageDocumentWithTextAndShapeIsCreated() {
        signIn()
        show { PdfCreatorScreen(onBack = {}) }
        typeText("lienzo", "Pagina uno")
        press("⬜ Rect.")
        dragOn("lienzo")
        press("+ Página")
        press("T Texto")
        typeText("lienzo", "Pagina dos")
        press("💾 CREAR PDF")
        waitFor("PDF creado")

        val out = newest("documento")
        val texts = pageTexts(out)
        assertEquals(2, texts.size)
        assertTrue(texts[0], texts[0].contains("Pagina uno") && !texts[0].contains("Pagina dos"))
        assertTrue(texts[1], texts[1].contains("Pagina dos"))
        assertTrue(Regex("""re\s+S""").containsMatchIn(pageContent(out, 1)))
        rule.waitUntil(10_000) { history("PDF creado").any { it.fileName == out.name } }
    }

    @Test
    fun creatorEmptyDocumentAndPageDeleteKeepsOnePageWithItsElements() {
        show { PdfCreatorScreen(onBack = {}) }
        press("💾 CREAR PDF")
        waitFor("PDF creado")
        val empty = newest("documento")
        assertEquals(listOf(""), pageTexts(empty).map { it.trim() })

        press("+ Página")
        typeText("lienzo", "Queda")
        rule.onAllNodesWithText("×")[0].performClick()
        rule.waitForIdle()
        assertTrue(exists("1 pág") && exists("1 el"))
        assertFalse(exists("×"))
        press("💾 CREAR PDF")
        rule.waitUntil(20_000) { newest("documento").let { it != empty && exists(it.name) } }
        assertEquals(listOf("Queda"), pageTexts(newest("documento")).map { it.trim() })
    }
}
