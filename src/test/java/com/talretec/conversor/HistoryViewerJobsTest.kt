/*
 * Exercises the conversion history screen and the file viewer through Compose semantics on a
 * Robolectric host. The history test seeds twelve entries through ConversionHistoryRepository,
 * then checks on screen the order and the cap of the list, deletion behind a confirmation dialog,
 * and the import of an edited file that FakePicker answers. The viewer test writes one sample of
 * each format, then swaps the viewer's path through one state, so a single composition opens every
 * file in turn. history() reads the repository directly, off the main thread, so the assertions
 * see stored state and not only the screen.
 */
package com.talretec.conversor

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HistoryViewerJobsTest {
    /**
     * Order 0 registers the ComponentActivity that the order-1 compose rule launches, so the host
     * has to come first.
     */
    @get:Rule(order = 0)
    val host = hostActivity()
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * Reads up to 100 entries and throws on a failed read, so a storage error fails the test
     * instead of looking like an empty history.
     */
    private fun history() = runBlocking(Dispatchers.IO) { ConversionHistoryRepository.getRecentConversions(100).getOrThrow() }

    @Test
    fun historyListsNewestTenDeletesAfterConfirmingAndImports() {
        signIn()
        runBlocking(Dispatchers.IO) {
            // Twelve entries, doc0 to doc11, which is two more than the screen lists, so the
            // oldest two must be absent.
            for (i in 0..11) {
                ConversionHistoryRepository.saveConversion("doc$i.pdf", "PDF", File(ctx.filesDir, "doc$i.pdf"))
                // Keeps consecutive saves apart so that no two share a millisecond, which keeps
                // the newest-first order asserted below unambiguous.
                Thread.sleep(3)
            }
        }
        rule.show(FakePicker(contentFile("editado.txt", "cambios"))) { HistoryScreen(onBack = {}, onOpenViewer = { _, _ -> }) }
        rule.waitForText("doc11.pdf")
        // newest first, 10 for a free user
        val tops = (2..11).map { rule.onNodeWithText("doc$it.pdf").fetchSemanticsNode().boundsInRoot.top }
        // tops runs from doc2 to doc11, and doc11 is drawn highest, so the top edges fall as the
        // index rises and the list equals its own descending sort.
        assertEquals(tops.sortedDescending(), tops)
        // doc11 down to doc2 fill the ten rows, so doc1 is the eleventh and is not listed.
        rule.onNodeWithText("doc1.pdf").assertDoesNotExist()

        // The first trash button belongs to the topmost row, doc11.
        rule.onAllNodesWithText("🗑️")[0].performClick()
        rule.onNodeWithText("¿Eliminar del historial?").assertExists()
        // Opening the dialog deletes nothing: the row stays until Eliminar is confirmed.
        rule.onNodeWithText("doc11.pdf").assertExists()
        rule.onNodeWithText("Eliminar").performClick()
        // Deletion completes asynchronously, so the test polls for up to five seconds for the row
        // to vanish before it checks the repository.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("doc11.pdf").fetchSemanticsNodes().isEmpty() }
        assertTrue(history().none { it.fileName == "doc11.pdf" })

        rule.onNodeWithText("📥 IMPORTAR ARCHIVO EDITADO").performClick()
        rule.waitForText("\"editado.txt\" importado al historial")
        rule.onNodeWithText("editado.txt").assertExists()
        // The imported file becomes the newest entry, and its localPath reads back the picked
        // text.
        val imported = history().first()
        assertEquals("editado.txt", imported.fileName)
        assertEquals("cambios", File(imported.localPath).readText())
    }

    @Test
    fun viewerShowsEachFormatAndEditsPdfs() {
        val dir = File(ctx.filesDir, "v").apply { mkdirs() }
        fun file(name: String) = File(dir, name)
        file("a.txt").writeText("Texto plano visible")
        XWPFDocument().use { d ->
            d.createParagraph().apply { style = "Heading1" }.createRun().setText("Titulo Word")
            d.createParagraph().createRun().setText("Parrafo normal")
            file("a.docx").outputStream().use(d::write)
        }
        XSSFWorkbook().use { w ->
            val s = w.createSheet("Ventas")
            s.createRow(0).createCell(0).setCellValue("Producto")
            s.createRow(1).createCell(0).setCellValue("Mate")
            file("a.xlsx").outputStream().use(w::write)
        }
        XMLSlideShow().use { p ->
            p.createSlide().createTextBox().setText("Linea de diapositiva")
            file("a.pptx").outputStream().use(p::write)
        }
        file("a.png").outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pdf = (runBlocking(Dispatchers.IO) { runConversion(ctx, contentFile("p.txt", "Hola PDF"), "txt", "pdf") } as ConversionResult.Success).outputFile
        pdf.copyTo(file("sin_extension.bin"))
        file("x.zzz").writeText("nada")

        val path = mutableStateOf("")
        var edited = ""
        // Keying on the path drops the previous viewer's state, so each file is loaded from
        // scratch instead of reusing the content of the last one.
        rule.setContent { key(path.value) { FileViewerScreen(path.value, "archivo", onBack = {}, onEdit = { edited = it }) } }
        // Points the viewer at a sample, then polls for up to 20 seconds for the expected text as
        // a substring or, when desc is set, for a node with that exact content description.
        fun open(name: String, expected: String, desc: Boolean = false) {
            path.value = file(name).absolutePath
            rule.waitUntil(20_000) {
                (if (desc) rule.onAllNodes(hasContentDescription(expected)) else rule.onAllNodesWithText(expected, substring = true))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        open("a.txt", "Texto plano visible")
        open("a.docx", "Titulo Word")
        rule.onNodeWithText("Parrafo normal").assertExists()
        // an Office file is handed to its editing app, to be imported back once edited
        rule.onNodeWithText("✏️ Editar en Docs").performClick()
        // nextStartedActivity returns the intent that the edit button launched, and both its
        // action and its target package are checked.
        shadowOf(ctx).nextStartedActivity.let {
            assertEquals(listOf(Intent.ACTION_EDIT, "com.google.android.apps.docs.editors.docs"), listOf(it.action, it.`package`))
        }
        open("a.xlsx", "Mate")
        rule.onNodeWithText("Producto").assertExists()
        rule.onNodeWithText("Ventas").assertExists()
        open("a.pptx", "Linea de diapositiva")
        rule.onNodeWithText("DIAPOSITIVA 1").assertExists()
        // An image appears as a described picture rather than as text, and it offers no edit
        // button.
        open("a.png", "Imagen", desc = true)
        rule.onNodeWithText("✏️ Editar").assertDoesNotExist()
        open("x.zzz", "Formato no soportado (zzz)")
        // a PDF with an unknown extension still opens by its header, and can be edited
        open("sin_extension.bin", "Página 1", desc = true)
        rule.onNodeWithText("✏️ Editar").performClick()
        // onEdit receives the path exactly as it was opened.
        assertEquals(file("sin_extension.bin").absolutePath, edited)
    }
}
