/*
 * Signs generated PDFs through the app's signature screens inside MainActivity, covering a drawn
 * signature, a biometric signature backed by an EC key, the daily limit and prompt failures, and
 * placement on a tapped spot. biometrics exposes Robolectric's shadow of BiometricManager, so each
 * test decides whether authentication is available or enrolled, and ShadowCryptoBiometricPrompt
 * completes or cancels the current prompt session. Results are checked in the output read with
 * iText, in the daily signature counter and, for the biometric case, in the Firestore conversion
 * record, whose hash and signature are verified with the standard Java crypto APIs.
 */
package com.talretec.conversor

import android.hardware.biometrics.BiometricManager
import android.util.Base64
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.itextpdf.kernel.geom.Rectangle
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfName
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import com.itextpdf.kernel.pdf.canvas.parser.filter.TextRegionEventFilter
import com.itextpdf.kernel.pdf.canvas.parser.listener.FilteredTextEventListener
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy
import com.talretec.conversor.host.ShadowCryptoBiometricPrompt
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SignatureJobsTest {
    // BiometricPrompt needs the app's FragmentActivity (BiometricHelper reaches it through getInstance).
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Extracted again on every use from the same system service that the app looks up, so the
     * settings made here are the ones the app sees.
     */
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java))

    /**
     * Picker launches answer with the given PDF, so Elegir PDF loads it.
     */
    private fun signatureScreen(pdf: android.net.Uri) = rule.showInApp(FakePicker(pdf)) {
        SignatureScreen(onBack = {}, onSignatureReady = { _, _, _ -> })
    }

    /** Plays the user at the prompt once it shows (its start is posted on the main looper with a delay). */
    private fun atPrompt(act: () -> Unit) {
        // Each poll idles the main looper for 100 ms so that the delayed prompt start can run; act
        // throws until a session exists, and runCatching turns that throw into another poll.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); runCatching { act() }.isSuccess }
        rule.waitForIdle()
    }

    @Test
    fun drawnSignatureOnASpecificPageOutOfRangeIsClamped() {
        signIn()
        signatureScreen(testPdf("acta.pdf", "Pagina uno", "Pagina dos"))
        rule.onNodeWithText("📄 Elegir PDF").performClick()
        rule.onNodeWithText("✍️ Dibujo").performClick()
        // Two strokes, left to right and top to bottom, give the drawing area a cross.
        rule.onNodeWithContentDescription("Área de firma").performTouchInput { swipe(centerLeft, centerRight); swipe(topCenter, bottomCenter) }
        rule.onNode(hasSetTextAction() and hasText("Aclaración")).performTextReplacement("Ana Perez")
        rule.onNodeWithText("Página específica").performClick()
        // 9 is beyond the two pages of the document.
        rule.onNode(hasSetTextAction() and hasText("Número de página")).performTextReplacement("9")
        rule.onNodeWithText("✍️ Firmar PDF").performClick()
        rule.waitForText("¡PDF firmado!")

        val out = newestOutput("firmado")
        val texts = pageTexts(out)
        // Page 9 of 2 becomes page 2: its signature page follows it.
        assertEquals(3, texts.size)
        // The appended page holds the signature header, the drawn-signature label and the typed
        // clarification.
        assertTrue(texts[2], texts[2].contains("FIRMA DIGITAL DEL DOCUMENTO") && texts[2].contains("Firma manuscrita") && texts[2].contains("Ana Perez"))
        // Exactly one image resource sits on that page, which is the drawn signature.
        assertEquals(1, PdfDocument(PdfReader(out)).use { it.getPage(3).resources.getResourceNames(PdfName.XObject).size })
        assertEquals(1, PremiumManager.getDailySignatures(ctx))
    }

    @Test
    fun biometricSignatureStoresAVerifiableHash() {
        signIn()
        // Makes the shadow report that biometric authentication is available.
        biometrics.setCanAuthenticate(true)
        val pdf = testPdf("poder.pdf", "Otorgo poder")
        signatureScreen(pdf)
        rule.onNodeWithText("📄 Elegir PDF").performClick()
        // With no drawing chosen, signing goes through the biometric prompt.
        rule.onNodeWithText("✍️ Firmar PDF").performClick()
        atPrompt { ShadowCryptoBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        rule.waitForText("¡PDF firmado!")

        // testPdf wrote the source into the cache, so this hashes the file that the screen was
        // given.
        val hash = MessageDigest.getInstance("SHA-256").digest(File(ctx.cacheDir, "poder.pdf").readBytes())
        // Lowercase hex with two digits per byte gives 64 characters for SHA-256, and the
        // signature page shows the first 16 of them.
        val hex = hash.joinToString("") { "%02x".format(it) }
        assertTrue(pageTexts(newestOutput("firmado"))[1].contains("Hash: ${hex.take(16)}"))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val entry = runBlocking {
            // single() fails unless exactly one conversion record exists for the newly created
            // user.
            FirebaseFirestore.getInstance().collection("users").document(uid).collection("conversions").get().await().documents.single()
        }
        assertEquals(hex, entry.getString("documentHash"))
        // The stored public key is the Base64 form of an X.509 SubjectPublicKeyInfo, and flag 0 is
        // Base64.DEFAULT.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(entry.getString("publicKeyBase64"), 0)))
        // The signed message is the 32-byte digest itself, which SHA256withECDSA hashes once more
        // during verification.
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(hash) }
        assertTrue(verifier.verify(Base64.decode(entry.getString("cryptoSignature"), 0)))
    }

    @Test
    fun dailyLimitNoEnrolledBiometricsAndCancelledPrompt() {
        signIn()
        // Five counted signatures put the free user at the daily limit before any attempt is made.
        repeat(5) { PremiumManager.incrementDailySignatures(ctx) }
        signatureScreen(testPdf("nota.pdf", "Nota"))
        rule.onNodeWithText("📄 Elegir PDF").performClick()
        rule.onNodeWithText("✍️ Firmar PDF").performClick()
        rule.waitForText("límite diario de firmas")

        // Clearing the counters lets the next attempt pass the limit check and reach the biometric
        // check.
        ctx.getSharedPreferences("premium_prefs", 0).edit().clear().commit()
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        rule.onNodeWithText("✍️ Firmar PDF").performClick()
        rule.waitForText("No tenés huellas registradas. Configurá la huella en Ajustes.")

        // Type 0 removes the none-enrolled error set above, and authentication becomes available
        // again.
        biometrics.setAuthenticatorType(0)
        biometrics.setCanAuthenticate(true)
        rule.onNodeWithText("✍️ Firmar PDF").performClick()
        atPrompt { ShadowCryptoBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelado") }
        // Cancelling says nothing and signs nothing.
        assertTrue(rule.onAllNodes(hasText("No tenés", substring = true) or hasText("Error", substring = true)).fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodes(hasText("¡PDF firmado!")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun placementAtTheTappedSpot() {
        signIn()
        rule.showInApp(FakePicker(null)) {
            SignaturePlacementScreen(testPdf("informe.pdf", "Uno", "Dos"), "Firmado digitalmente — Prueba", SignatureTextColor.BLACK, onBack = {})
        }
        // DE 2 is part of the page counter, which appears once the two-page PDF has loaded.
        rule.waitForText("DE 2")
        rule.onNodeWithText("▶").performClick()
        // The tap waits until the second page's picture node exists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Página 2")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // A tap at a quarter of the page's width and height, inside the page drawn with ContentScale.Fit.
        rule.onNodeWithContentDescription("Página 2").performTouchInput {
            // s is the ContentScale.Fit factor for a 1190 by 1684 picture; for a 400 by 800 pixel
            // node, s is min(0.336, 0.475) = 0.336, the picture is 400 by 566 with a 117-pixel top
            // margin, and the tap lands at (100, 258.5).
            val s = minOf(width / 1190f, height / 1684f)
            click(Offset((width - 1190 * s) / 2 + 1190 * s / 4, (height - 1684 * s) / 2 + 1684 * s / 4))
        }
        rule.onNodeWithText("✏️ Firmá el PDF").performClick()
        rule.waitForText("¡PDF firmado!")

        val out = newestOutput("firmado")
        // Extracts only the text inside x 0 to 298 and y 421 to 842, which is the top-left quarter
        // of iText's default A4 page of 595 by 842 points, since PDF y grows upward.
        val topLeft = PdfDocument(PdfReader(out)).use { doc ->
            PdfTextExtractor.getTextFromPage(doc.getPage(2),
                FilteredTextEventListener(LocationTextExtractionStrategy(), TextRegionEventFilter(Rectangle(0f, 421f, 298f, 421f))))
        }
        assertTrue(topLeft, topLeft.contains("DOCUMENTO FIRMADO DIGITALMENTE") && topLeft.contains("Prueba"))
        // The first page stays unsigned.
        assertTrue(!pageTexts(out)[0].contains("DOCUMENTO FIRMADO"))
        rule.waitUntil(10_000) { historyHas(out.name) }
        // One placed signature counts as exactly one daily signature.
        assertEquals(1, PremiumManager.getDailySignatures(ctx))
    }
}
