/*
 * Provides the helpers that the Robolectric tests share: files and PDFs in the app's cache, a fake
 * activity-result registry that stands in for every system picker, composition helpers that
 * install that registry, and readers for output files and history. Because FakePicker answers
 * launches itself, screens get their Uri at once and no external activity ever starts.
 */
package com.talretec.conversor

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import com.itextpdf.layout.Document
import com.itextpdf.layout.element.AreaBreak
import com.itextpdf.layout.element.Paragraph
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** Answers every picker launch with [result] (a Uri or a List<Uri>), as the system picker would. */
internal class FakePicker(var result: Any?) : ActivityResultRegistryOwner {
    /**
     * onLaunch answers synchronously with the current result, so changing result between launches
     * changes what the next picker returns.
     */
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, result)
        }
    }
}

internal val ctx: Application get() = ApplicationProvider.getApplicationContext()

/** A file of the app's cache with [text], as a content Uri of the app's FileProvider (name, type and stream). */
internal fun contentFile(name: String, text: String = ""): Uri =
    FileHelper.getShareUri(ctx, File(ctx.cacheDir, name).apply { writeText(text) })

/** Declares the ComponentActivity the compose rule starts (the app's manifest has none). */
internal fun hostActivity() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            // Registered before base runs, so the compose rule's launch of ComponentActivity
            // resolves in the shadow package manager.
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}

internal fun signIn() {
    // A random address makes every call create a distinct account.
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("x-${UUID.randomUUID()}@t.com", "secret1")
}

/**
 * Provides picker as the ActivityResultRegistryOwner, so launchers registered inside content use
 * FakePicker instead of the host activity.
 */
internal fun ComposeContentTestRule.show(picker: FakePicker, content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker, content = content) }

/**
 * Polls for up to 20 seconds for any node that contains text as a substring; on timeout waitUntil
 * throws and the test fails.
 */
internal fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** A PDF in the app's cache with one page per text, as a file Uri. */
internal fun testPdf(name: String, vararg pages: String): Uri {
    val f = File(ctx.cacheDir, name)
    Document(PdfDocument(PdfWriter(f))).apply {
        // An AreaBreak before every text except the first starts a new page, so n texts give n
        // pages, and close writes the file.
        pages.forEachIndexed { i, t -> if (i > 0) add(AreaBreak()); add(Paragraph(t)) }
    }.close()
    return Uri.fromFile(f)
}

/**
 * Shows [content] in the app's MainActivity (the host that BiometricPrompt needs), with pickers that
 * answer from [picker].
 */
internal fun AndroidComposeTestRule<*, MainActivity>.showInApp(picker: FakePicker, content: @Composable () -> Unit) = runOnUiThread {
    // Runs on the UI thread, as setContent on the activity requires, and replaces the activity's
    // own content.
    activity.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker, content = content) }
}

/** The newest output file whose name starts with [prefix]. */
internal fun newestOutput(prefix: String): File =
    File(ctx.filesDir, "Conversor").listFiles()!!.filter { it.name.startsWith(prefix) }.maxBy { it.name }

/**
 * Gives one extracted string per page, with index 0 for page 1.
 */
internal fun pageTexts(file: File): List<String> = PdfDocument(PdfReader(file)).use { doc ->
    (1..doc.numberOfPages).map { PdfTextExtractor.getTextFromPage(doc.getPage(it)) }
}

internal fun historyHas(name: String) = runBlocking {
    // A failed read counts as not found, so callers inside waitUntil keep polling.
    ConversionHistoryRepository.getRecentConversions().getOrNull().orEmpty().any { it.fileName == name }
}
