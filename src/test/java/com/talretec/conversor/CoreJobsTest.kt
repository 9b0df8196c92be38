/*
 * End-to-end Robolectric tests that start MainActivity through ActivityScenario and drive it by
 * its visible text. Accounts and data go through FirebaseAuth and Firestore. The tests sign up
 * fresh users and seed documents, then assert on what the screens show, on the intents the app
 * starts, and on stored state. The helpers wrap the compose rule: clicks scroll into view when
 * they can, waits idle the main looper, and text fields are addressed by their position.
 */
package com.talretec.conversor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, onboarding, account, home, profile, premium and support, driven through MainActivity as a user starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class CoreJobsTest {
    /**
     * The empty rule attaches to whatever activity the test launches, since each test starts
     * MainActivity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    private var n = 0
    /**
     * The nanosecond time plus a counter keeps every generated address distinct, even for two
     * calls in the same nanosecond.
     */
    private fun email() = "x-${System.nanoTime()}-${n++}@t.com"

    private fun signUp(): String {
        // Signing out first makes signIn start with no current user, and the uid it then holds is
        // returned.
        auth.signOut()
        signIn()
        return AuthRepository.uid
    }

    private fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        // Writing the onboarding flag first makes the app open past onboarding; launch(false)
        // leaves the flag unset.
        if (onboarded) markOnboardingDone(ctx)
        return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }
    }

    /**
     * Returns false, instead of failing, when nothing matches.
     */
    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    // Results that background work posts to the main looper are run while waiting.
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(10_000) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Built on waitUntil, so it gives up after ten seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) = waitUntil { exists(text, substring) }

    private fun click(text: String, substring: Boolean = false) {
        // Uses the first match. performScrollTo fails when the node is not in a scrollable
        // container, so that failure is ignored and the click still happens.
        rule.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /**
     * Clicks the last node carrying the label rather than the first, and fails if there is none.
     */
    private fun clickBar(label: String) { rule.onAllNodesWithText(label).let { it[it.fetchSemanticsNodes().size - 1] }.performClick(); rule.waitForIdle() }

    /**
     * Back goes through the activity's dispatcher, so the app's own back handling runs.
     */
    private fun back(s: ActivityScenario<MainActivity>) { s.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /**
     * index counts editable fields in tree order. The field is cleared before typing, so retyping
     * replaces the old text.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].run { performTextClearance(); performTextInput(text) }

    /**
     * Returns the next intent the app started; each call consumes one.
     */
    private fun nextStarted(): Intent = shadowOf(ctx).nextStartedActivity

    @Test
    fun startGoesToOnboardingThenHomeOrLogin() {
        // A signed-in user still sees onboarding until the flag is written.
        signUp()
        launch(onboarded = false).use { s ->
            assertTrue(exists("SIGUIENTE"))
            // While the activity runs, getInstance returns that same instance.
            s.onActivity { assertSame(it, MainActivity.getInstance()) }
        }
        // use closes each scenario, so every launch starts a fresh activity.
        launch().use { assertTrue(exists("CONVERTIR DESDE")) }
        auth.signOut()
        launch().use { assertTrue(exists("ENTRAR")) }
    }

    @Test
    fun onboardingPagesThenLoginAndFlagWritten() {
        auth.signOut()
        launch(onboarded = false)
        // Three pages advance with SIGUIENTE. The fourth ends with COMENZAR, which leads a
        // signed-out user to login and stores the seen flag.
        for (title in listOf("Convertí cualquier archivo", "Firmá y editá tus PDF", "Extraé texto con OCR")) {
            rule.onNodeWithText(title).assertExists()
            click("SIGUIENTE")
        }
        rule.onNodeWithText("Todo en tu historial").assertExists()
        click("COMENZAR")
        assertTrue(exists("ENTRAR"))
        assertTrue(hasSeenOnboarding(ctx))
    }

    @Test
    fun registerSignOutWrongPasswordSignIn() {
        auth.signOut()
        launch()
        val mail = email()
        click("¿No tenés cuenta? Registrate")
        type(0, mail); type(1, "secret1")
        click("REGISTRARME")
        waitFor("CONVERTIR DESDE")
        assertEquals(mail, AuthRepository.currentUser?.email)

        clickBar("Perfil")
        click("CERRAR SESIÓN")
        assertTrue(exists("ENTRAR"))
        assertFalse(AuthRepository.isLoggedIn())

        type(0, mail); type(1, "wrong-pass")
        click("ENTRAR")
        waitFor("Email o contraseña incorrectos", substring = true)
        assertFalse(AuthRepository.isLoggedIn())
        type(1, "secret1")
        click("ENTRAR")
        waitFor("CONVERTIR DESDE")
        assertTrue(AuthRepository.isLoggedIn())
    }

    @Test
    fun homeRecentFilesToolsAndEditorPick() {
        val uid = signUp()
        // Six history documents are dated 1000 to 6000 ms. Home shows r6 down to r2 but not r1, so
        // only the five newest appear.
        for (i in 1..6) {
            val f = File(ctx.filesDir, "r$i.txt").apply { writeText("contenido $i") }
            db.collection("users").document(uid).collection("conversions").document("c$i")
                .set(mapOf("fileName" to "r$i.txt", "fileType" to "TXT", "date" to 1000L * i, "localPath" to f.absolutePath))
        }
        val s = launch()
        waitFor("r6.txt")
        assertTrue((2..6).all { exists("r$it.txt") })
        assertFalse(exists("r1.txt"))
        // Opening a recent file shows its text in the viewer and records its path in ViewerState.
        click("r6.txt")
        waitFor("contenido 6")
        assertEquals(File(ctx.filesDir, "r6.txt").absolutePath, ViewerState.filePath)
        back(s)

        // Every tile leaves Home for its own screen, and Back returns.
        for (tool in listOf("PDF", "Word", "Excel", "PowerPoint", "Imagen", "TXT", "HTML", "OCR", "Firmar PDF",
                "Marca de agua", "Lote", "Crear PDF", "Historial")) {
            click(tool)
            assertFalse(tool, exists("CONVERTIR DESDE"))
            back(s)
            assertTrue(tool, exists("CONVERTIR DESDE"))
        }

        // The editor gets a local copy of the picked PDF.
        val pdf = File(ctx.cacheDir, "pick.pdf").also { PdfDocument(PdfWriter(it)).apply { addNewPage(); close() } }
        click("Editar PDF")
        s.onActivity { act ->
            val sa = shadowOf(act)
            // Skips earlier requests until it reaches the document picker. If no such request was
            // started, the sequence ends and first() fails.
            val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            // Answers the picker with a file Uri, as if the user had chosen it.
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        }
        // editorPath ends in .pdf once the copy exists, and its bytes must match the picked file
        // exactly.
        waitUntil { ViewerState.editorPath.endsWith(".pdf") }
        rule.waitForIdle()
        assertFalse(exists("CONVERTIR DESDE"))
        assertTrue(File(ViewerState.editorPath).readBytes().contentEquals(pdf.readBytes()))
    }

    @Test
    fun profilePlanCopyUpdateReviewAndResumeRefresh() {
        val uid = signUp()
        val s = launch()
        clickBar("Perfil")
        assertTrue(exists(auth.currentUser!!.email!!))
        assertTrue(exists("PLAN GRATUITO"))

        // With the clock paused, the copy confirmation can be seen one frame after the tap and
        // checked to be gone after 2.1 s.
        rule.mainClock.autoAdvance = false
        click("📋 Copiar")
        rule.mainClock.advanceTimeByFrame()
        assertEquals(uid, (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertTrue(exists("✅ ID copiado al portapapeles"))
        rule.mainClock.advanceTimeBy(2_100)
        assertFalse(exists("✅ ID copiado al portapapeles"))
        rule.mainClock.autoAdvance = true

        // No published version document: the failure path; with one: the update offer.
        click("Buscar actualizaciones")
        click("BUSCAR ACTUALIZACIONES")
        waitFor("No se pudo verificar", substring = true)
        db.collection("config").document("version")
            .set(mapOf("name" to "1.1", "changelog" to "Mejoras", "apkUrl" to "https://x.test/app.apk", "code" to 2L))
        click("VERIFICAR DE NUEVO")
        waitFor("Nueva versión disponible: 1.1")
        click("DESCARGAR ACTUALIZACIÓN")
        // The download button hands the apk link to an outside activity.
        assertEquals("https://x.test/app.apk", nextStarted().dataString)
        click("Cerrar")

        // Tapping the fourth empty star gives a rating of 4, which is read back from the stored
        // review.
        rule.onAllNodesWithText("☆")[3].performScrollTo().performClick()
        click("ENVIAR RESEÑA")
        waitFor("¡Gracias por tu reseña!", substring = true)
        val review = db.collection("resenas").get().result.documents.single { it.getString("uid") == uid }
        assertEquals(4L, review.getLong("rating"))

        // The plan is read again when the screen resumes (e.g. back from the browser).
        db.collection("usuarios").document(uid).set(mapOf("premium" to true))
        // Stepping down to STARTED and back to RESUMED triggers the refresh on resume, which picks
        // up the new premium flag.
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
        waitFor("⚡ PLAN PREMIUM")
        click("Mi plan Premium")
        assertTrue(exists("¡Sos Premium!"))
    }

    @Test
    fun premiumUsagePaymentLinkAndVerifyStaysUnpaid() {
        signUp()
        repeat(3) { PremiumManager.incrementDailyCount(ctx) }
        launch()
        clickBar("Premium")
        // "3 / 20" reflects the three conversions counted before launch, shown against the free
        // daily limit.
        assertTrue(exists("3 / 20"))
        click("CONTINUAR CON MERCADO PAGO")
        // The payment button starts an outside activity with a web link.
        assertTrue(nextStarted().dataString!!.startsWith("https://www.mercadopago.com.ar/"))

        // Without a premium flag in Firestore, verifying leaves the plan free and the cache unset.
        // Once the flag is written, the same button makes the user Premium.
        click("VERIFICAR MI PAGO")
        waitFor("No encontramos tu pago", substring = true)
        assertTrue(exists("DESBLOQUEÁ TODO"))
        assertFalse(PremiumManager.isPremiumCached(ctx))

        db.collection("usuarios").document(AuthRepository.uid).set(mapOf("premium" to true))
        click("VERIFICAR MI PAGO")
        waitFor("¡Sos Premium!")
        assertTrue(PremiumManager.isPremiumCached(ctx))
    }

    @Test
    fun supportMailCarriesUserId() {
        signUp()
        val s = launch()
        clickBar("Perfil")
        click("Soporte")
        click("Escribinos por email")
        val mail = nextStarted()
        // The mail is a SENDTO intent to the support address, and its body carries the user's uid.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:soporte@talretec.com", mail.dataString)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(AuthRepository.uid))
        back(s)
        // Back from Support returns to the profile screen.
        assertTrue(exists("MI PERFIL"))
    }
}
