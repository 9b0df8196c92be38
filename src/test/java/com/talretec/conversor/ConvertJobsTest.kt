/*
 * Robolectric tests of the conversion jobs. They run through ConversionScreen and BatchScreen with
 * a fake file picker, and through runConversion directly. Inputs are written to the app's cache
 * and handed over as share Uris. The tests then check the files written to disk, the daily
 * counter, the notifications and the history repository. Office inputs are built with Apache POI,
 * so table layout, slide-to-sheet naming and page rendering are checked on real documents.
 */
package com.talretec.conversor

import android.Manifest
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.geom.Rectangle2D
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.poi.xslf.usermodel.SlideLayout
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ConvertJobsTest {
    /**
     * A lower order runs outside, so the host rule is set up before the compose rule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val host = hostActivity()
    @get:Rule(order = 1)
    val rule = createComposeRule()

    /**
     * A full TXT to PDF run: the file is picked, converted and opened, then every side effect is
     * checked.
     */
    @Test
    fun convertTxtToPdfThroughTheScreen() {
        signIn()
        // Notification permission is granted so the completion notification can be posted and
        // counted below.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var opened: String? = null
        rule.show(FakePicker(contentFile("notas.txt", "# Informe\nHola mundo"))) {
            ConversionScreen("txt", onBack = {}, onPremium = {}, onOpenViewer = { path, _ -> opened = path })
        }
        rule.onNodeWithText("Seleccionar archivo TXT").performClick()
        rule.onNodeWithText("notas.txt").assertExists()
        rule.onNodeWithText("CONVERTIR").performClick()
        rule.waitForText("Conversión completada")
        // Tapping Abrir hands the output path to onOpenViewer, which is how the test gets hold of
        // the file.
        rule.onNodeWithText("Abrir").performClick()
        val out = File(opened!!)
        assertEquals("pdf", out.extension)
        assertTrue(pageTexts(out).joinToString("\n").contains("Hola mundo"))
        // the day's count, the notification and the history entry
        assertEquals(1, PremiumManager.getDailyCount(ctx))
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // The history entry can land after the success text appears, so the repository is polled
        // on IO for up to five seconds before single() demands exactly one entry.
        rule.waitUntil(5_000) { runBlocking(Dispatchers.IO) { ConversionHistoryRepository.getRecentConversions().getOrThrow() }.isNotEmpty() }
        val entry = runBlocking(Dispatchers.IO) { ConversionHistoryRepository.getRecentConversions().getOrThrow() }.single()
        assertEquals(listOf("notas.txt", "PDF", out.absolutePath), listOf(entry.fileName, entry.fileType, entry.localPath))
    }

    @Test
    fun unsupportedPairAndBrokenInputGiveErrors() = runBlocking(Dispatchers.IO) {
        // TXT to Word is not a supported pair and yields this exact message. A .docx holding plain
        // text is broken input and only has to yield some Error.
        val txt = contentFile("a.txt", "texto")
        assertEquals(ConversionResult.Error("Conversión no soportada"), runConversion(ctx, txt, "pdf", "word"))
        assertTrue(runConversion(ctx, contentFile("roto.docx", "no es un docx"), "word", "pdf") is ConversionResult.Error)
    }

    @Test
    fun pastTheFreeLimitTheUserIsSentToPremium() {
        // Twenty counted conversions reach the free daily limit, so the next attempt is refused
        // before any file is written.
        repeat(20) { PremiumManager.incrementDailyCount(ctx) }
        var premium = false
        rule.show(FakePicker(contentFile("b.txt", "texto"))) {
            ConversionScreen("txt", onBack = {}, onPremium = { premium = true }, onOpenViewer = { _, _ -> })
        }
        rule.onNodeWithText("Seleccionar archivo TXT").performClick()
        rule.onNodeWithText("CONVERTIR").performClick()
        rule.waitForIdle()
        assertTrue(premium)
        rule.onNodeWithText("límite", substring = true).assertExists()
        // orEmpty covers the case where the output folder was never created.
        assertFalse(File(ctx.filesDir, "Conversor").list().orEmpty().any { it.endsWith(".pdf") })
    }

    @Test
    fun freeBatchOfFourIsRefused() {
        // Four files exceed the free batch of three. The selection is rejected, the list stays
        // empty, and the offer calls onPremium.
        var premium = false
        rule.show(FakePicker((1..4).map { contentFile("f$it.txt", "t$it") })) {
            BatchScreen(onBack = {}, onPremium = { premium = true })
        }
        rule.onNodeWithText("📂 ELEGIR ARCHIVOS").performClick()
        rule.onNodeWithText("hasta 3 archivos", substring = true).assertExists()
        rule.onNodeWithText("f1.txt").assertDoesNotExist()
        rule.onNodeWithText("Ver Premium ⚡").performClick()
        assertTrue(premium)
    }

    @Test
    fun batchConvertsEachFileCountsFailuresAndMerges() {
        signIn()
        // The blank file fails with the empty-file message, while the other two succeed. So the
        // daily count rises by two, and the merge holds only their text.
        val files = listOf(contentFile("uno.txt", "Primero"), contentFile("vacio.txt", "  "), contentFile("dos.txt", "Segundo"))
        rule.show(FakePicker(files)) { BatchScreen(onBack = {}, onPremium = {}) }
        rule.onNodeWithText("📂 ELEGIR ARCHIVOS").performClick()
        rule.onNodeWithText("CONVERTIR TODO").performClick()
        rule.waitForText("3 / 3")
        rule.onNodeWithText("El archivo está vacío").assertExists()
        assertEquals(2, PremiumManager.getDailyCount(ctx))
        rule.onNodeWithText("📎 UNIR EN UN PDF").performClick()
        rule.waitForText("PDF unido")
        // single() also proves that exactly one file starting with unido_ was written.
        val merged = File(ctx.filesDir, "Conversor").listFiles()!!.single { it.name.startsWith("unido_") }
        val text = pageTexts(merged).joinToString("\n")
        assertTrue(text.contains("Primero") && text.contains("Segundo"))
    }

    @Test
    fun pastTheLimitAnImageBatchMergesNothing() {
        // At the limit, the batch still runs to 2 / 2, but no PDF is produced, so merging reports
        // nothing to merge and writes no file.
        repeat(20) { PremiumManager.incrementDailyCount(ctx) }
        val images = listOf("a.png", "b.png").map { name ->
            FileHelper.getShareUri(ctx, File(ctx.cacheDir, name).apply {
                // A 20×10 PNG is written as each input image.
                outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            })
        }
        rule.show(FakePicker(images)) { BatchScreen(onBack = {}, onPremium = {}) }
        rule.onNodeWithText("📂 ELEGIR ARCHIVOS").performClick()
        rule.onNodeWithText("CONVERTIR TODO").performClick()
        rule.waitForText("2 / 2")
        rule.onNodeWithText("📎 UNIR EN UN PDF").performClick()
        rule.waitForText("No hay PDFs convertidos para unir")
        assertFalse(File(ctx.filesDir, "Conversor").list().orEmpty().any { it.startsWith("unido_") })
    }

    /** A file of the app's cache written by [write], as a content Uri. */
    private fun officeFile(name: String, write: (OutputStream) -> Unit): Uri =
        FileHelper.getShareUri(ctx, File(ctx.cacheDir, name).apply { outputStream().use(write) })

    /**
     * Casting to Success makes any Error fail the test with a ClassCastException.
     */
    private fun convert(uri: Uri, from: String, to: String) =
        (runBlocking(Dispatchers.IO) { runConversion(ctx, uri, from, to) } as ConversionResult.Success).outputFile

    @Test
    fun tablesKeepTheirCellsAndPlace() {
        // the middle row's first cell spans two columns of the Word table
        val docx = officeFile("t.docx") { out ->
            XWPFDocument().use { d ->
                val t = d.createTable(3, 3)
                // Removing the third cell and giving the first a grid span of 2 makes row 1 cover
                // the same three columns as the other rows.
                t.getRow(1).removeCell(2)
                // tcPr is created only when the cell has none yet.
                t.getRow(1).getCell(0).ctTc.let { it.tcPr ?: it.addNewTcPr() }.addNewGridSpan().setVal(BigInteger.TWO)
                listOf("a b c", "m n", "x y z").forEachIndexed { r, cells ->
                    cells.split(" ").forEachIndexed { c, v -> t.getRow(r).getCell(c).text = v }
                }
                d.write(out)
            }
        }
        // Each table row comes out as one text line on a single page, and the spanned row keeps
        // its two cells.
        assertEquals(listOf("a b c", "m n", "x y z"), pageTexts(convert(docx, "word", "pdf")).single().lines())
        // a sheet's table sits below the slide's title
        val xlsx = officeFile("t.xlsx") { out ->
            XSSFWorkbook().use { w -> w.createSheet("Datos").createRow(0).createCell(0).setCellValue("v"); w.write(out) }
        }
        // The expected anchor is x 40, y 100, 860 wide and 460 high.
        XMLSlideShow(convert(xlsx, "excel", "pptx").inputStream()).use { p ->
            assertEquals(Rectangle2D.Double(40.0, 100.0, 860.0, 460.0), p.slides.single().shapes.filterIsInstance<XSLFTable>().single().anchor)
        }
    }

    @Test
    fun slidesWithRepeatedBlankOrOddTitlesGetValidSheets() {
        // The titles cover a duplicate, a slash and an empty title.
        val pptx = officeFile("s.pptx") { out ->
            XMLSlideShow().use { p ->
                val layout = p.slideMasters[0].getLayout(SlideLayout.TITLE_ONLY)
                listOf("Ventas", "Ventas", "Q1/Q2", "").forEach { p.createSlide(layout).placeholders[0].text = it }
                p.write(out)
            }
        }
        // The repeat gets " (2)", the slash becomes a space, and the empty title falls back to its
        // slide number, 4.
        XSSFWorkbook(convert(pptx, "pptx", "excel")).use { w ->
            assertEquals(listOf("Ventas", "Ventas (2)", "Q1 Q2", "Diapositiva 4"), w.map { it.sheetName })
        }
    }

    @Test
    fun pdfPageImageKeepsItsWhitePaper() {
        // Pixel (0, 0) is page background, so it must be white rather than black or transparent.
        val jpg = convert(testPdf("w.pdf", "Hola"), "pdf", "image")
        assertEquals(Color.WHITE, BitmapFactory.decodeFile(jpg.path).getPixel(0, 0))
    }
}
