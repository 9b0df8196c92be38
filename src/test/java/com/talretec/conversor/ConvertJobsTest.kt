package com.talretec.conversor

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Answers every picker launch with [result] (a Uri or a List<Uri>), as the system picker would. */
internal class FakePicker(var result: Any?) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, result)
        }
    }
}

internal val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** A file of the app's cache with [text], as a content Uri of the app's FileProvider (name, type and stream). */
internal fun contentFile(name: String, text: String = ""): Uri =
    FileHelper.getShareUri(ctx, File(ctx.cacheDir, name).apply { writeText(text) })

/**
 * Declares the ComponentActivity the compose rule starts (the app's manifest has none), and drops the
 * FileProvider's static path cache, which still points at the previous test's data folder.
 */
internal fun hostActivity() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}

internal fun signIn() {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("x-${UUID.randomUUID()}@t.com", "secret1")
}

internal fun ComposeContentTestRule.show(picker: FakePicker, content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker, content = content) }

internal fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ConvertJobsTest {
    @get:Rule(order = 0)
    val host = hostActivity()
    @get:Rule(order = 1)
    val rule = createComposeRule()

    private fun pdfText(file: File) = PdfDocument(PdfReader(file)).use { doc ->
        (1..doc.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(doc.getPage(it)) }
    }

    @Test
    fun convertTxtToPdfThroughTheScreen() {
        signIn()
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var opened: String? = null
        rule.show(FakePicker(contentFile("notas.txt", "# Informe\nHola mundo"))) {
            ConversionScreen("txt", onBack = {}, onPremium = {}, onOpenViewer = { path, _ -> opened = path })
        }
        rule.onNodeWithText("Seleccionar archivo TXT").performClick()
        rule.onNodeWithText("notas.txt").assertExists()
        rule.onNodeWithText("CONVERTIR").performClick()
        rule.waitForText("Conversión completada")
        rule.onNodeWithText("Abrir").performClick()
        val out = File(opened!!)
        assertEquals("pdf", out.extension)
        assertTrue(pdfText(out).contains("Hola mundo"))
        // the day's count, the notification and the history entry
        assertEquals(1, PremiumManager.getDailyCount(ctx))
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.size)
        rule.waitUntil(5_000) { runBlocking(Dispatchers.IO) { ConversionHistoryRepository.getRecentConversions().getOrThrow() }.isNotEmpty() }
        val entry = runBlocking(Dispatchers.IO) { ConversionHistoryRepository.getRecentConversions().getOrThrow() }.single()
        assertEquals(listOf("notas.txt", "PDF", out.absolutePath), listOf(entry.fileName, entry.fileType, entry.localPath))
    }

    @Test
    fun unsupportedPairAndBrokenInputGiveErrors() = runBlocking(Dispatchers.IO) {
        val txt = contentFile("a.txt", "texto")
        assertEquals(ConversionResult.Error("Conversión no soportada"), runConversion(ctx, txt, "pdf", "word"))
        assertTrue(runConversion(ctx, contentFile("roto.docx", "no es un docx"), "word", "pdf") is ConversionResult.Error)
    }

    @Test
    fun pastTheFreeLimitTheUserIsSentToPremium() {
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
        assertFalse(File(ctx.filesDir, "Conversor").list().orEmpty().any { it.endsWith(".pdf") })
    }

    @Test
    fun freeBatchOfFourIsRefused() {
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
        val files = listOf(contentFile("uno.txt", "Primero"), contentFile("vacio.txt", "  "), contentFile("dos.txt", "Segundo"))
        rule.show(FakePicker(files)) { BatchScreen(onBack = {}, onPremium = {}) }
        rule.onNodeWithText("📂 ELEGIR ARCHIVOS").performClick()
        rule.onNodeWithText("CONVERTIR TODO").performClick()
        rule.waitForText("3 / 3")
        rule.onNodeWithText("El archivo está vacío").assertExists()
        assertEquals(2, PremiumManager.getDailyCount(ctx))
        rule.onNodeWithText("📎 UNIR EN UN PDF").performClick()
        rule.waitForText("PDF unido")
        val merged = File(ctx.filesDir, "Conversor").listFiles()!!.single { it.name.startsWith("unido_") }
        val text = pdfText(merged)
        assertTrue(text.contains("Primero") && text.contains("Segundo"))
    }
}
