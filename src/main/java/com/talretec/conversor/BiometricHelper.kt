/*
 * Produces a fingerprint- or credential-backed digital signature using an EC key held in Android
 * KeyStore. launchWithCrypto first checks that the allowed authenticators are usable, then builds
 * a Signature from the stored private key and wraps it in a CryptoObject for BiometricPrompt. The
 * key is created on first use, and it is deleted and recreated once if initialisation fails. After
 * the user authenticates, either the PDF bytes or the built signature text is hashed with SHA-256
 * and the digest is signed. The hex hash, the Base64 signature, the public key and a readable
 * summary go to onSuccess. launch wraps this and returns only the summary text.
 */
package com.talretec.conversor

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BiometricHelper {

    /**
     * Every KeyStore access here uses this alias: creation, signing, public-key export and
     * deletion on retry. Renaming it leaves the existing key unused and makes a new one.
     */
    private const val KEY_ALIAS = "ire_signature_key"
    private const val KEYSTORE  = "AndroidKeyStore"
    // A CryptoObject combines with the device PIN, pattern or password only from Android 11 on.
    private val AUTHENTICATORS =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BIOMETRIC_STRONG or DEVICE_CREDENTIAL else BIOMETRIC_STRONG

    // ── Crear o recuperar el par de claves en Android KeyStore ──────────────
    private fun getOrCreateKeyPair() {
        val ks = KeyStore.getInstance(KEYSTORE)
        // AndroidKeyStore must be loaded with a null parameter before any query.
        ks.load(null)
        // An existing entry is kept as is, so repeated calls reuse the same key pair and public
        // key.
        if (ks.containsAlias(KEY_ALIAS)) return

        // The pair is generated inside the AndroidKeyStore provider, so the private key is only
        // reachable through KeyStore handles.
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        kpg.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .apply {
                    // Without this the key is unlocked per use by a biometric alone, not by the device credential.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) setUserAuthenticationParameters(
                        0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                    )
                }
                .build()
        )
        // The generated public key's certificate is stored under the alias, which
        // getPublicKeyBase64 reads.
        kpg.generateKeyPair()
    }

    // ── Obtener el objeto Signature inicializado con la clave privada ────────
    private fun getSignatureForBiometric(): Signature {
        getOrCreateKeyPair()
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The cast throws if the entry is not a private key. Any exception here is caught by
        // launchWithCrypto.
        val key = ks.getKey(KEY_ALIAS, null) as PrivateKey
        // initSign runs before authentication. The Signature can only produce output after the
        // prompt succeeds with it.
        return Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
    }

    // ── Leer la clave pública en Base64 ─────────────────────────────────────
    internal fun getPublicKeyBase64(): String {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // Returns an empty string when no key exists under the alias.
        val cert = ks.getCertificate(KEY_ALIAS) ?: return ""
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    // ── Versión simple: devuelve solo el texto de la firma ──────────────────
    fun launch(
        context: Context,
        aclaracion: String,
        dniCuit: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // A null pdfBytes means the signed data is the signature text built after authentication.
        launchWithCrypto(context, aclaracion, dniCuit, null, { result ->
            onSuccess(result.signatureText)
        }, onError)
    }

    // ── Versión con firma criptográfica y hash ───────────────────────────────
    fun launchWithCrypto(
        context: Context,
        aclaracion: String,
        dniCuit: String,
        pdfBytes: ByteArray?,
        onSuccess: (BiometricSignResult) -> Unit,
        onError: (String) -> Unit
    ) {
        Log.d("BIOMETRIC", "=== BiometricHelper.launchWithCrypto() ===")

        // The prompt needs this activity as its host, so without it nothing is shown.
        val activity = MainActivity.getInstance()
        if (activity == null) {
            onError("No se pudo acceder a la actividad. Reiniciá la app.")
            return
        }

        val bm = BiometricManager.from(context)
        // The same AUTHENTICATORS value is checked here and passed to the prompt, so the check
        // matches what the prompt will allow.
        val canAuth = bm.canAuthenticate(AUTHENTICATORS)
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            val msg = when (canAuth) {
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                    "No tenés huellas registradas. Configurá la huella en Ajustes."
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                    "Este dispositivo no tiene sensor biométrico."
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                    "El sensor biométrico no está disponible ahora."
                else -> "No se puede usar biometría (código: $canAuth)."
            }
            onError(msg)
            return
        }

        // Inicializar la Signature con la clave privada (antes de la autenticación)
        val signature = try {
            getSignatureForBiometric()
        } catch (e: Exception) {
            Log.e("BIOMETRIC", "Error creando Signature: ${e.message}")
            // Ante un error, borrar la clave y recrearla
            try {
                // Deleting the entry makes the following getSignatureForBiometric generate a fresh
                // pair. The public key changes, so earlier signatures verify only against the
                // previously exported key.
                val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
                ks.deleteEntry(KEY_ALIAS)
                getSignatureForBiometric()
            } catch (retryError: Exception) {
                onError("Error inicializando firma criptográfica: ${retryError.message}")
                return
            }
        }

        // The prompt hands this same object back in the success result, now authorised for one
        // signing.
        val cryptoObject = BiometricPrompt.CryptoObject(signature)
        val executor = ContextCompat.getMainExecutor(context)

        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    Log.d("BIOMETRIC", "onAuthenticationSucceeded con CryptoObject")
                    try {
                        val sig = result.cryptoObject?.signature
                            ?: throw Exception("CryptoObject sin Signature")

                        // Local time, formatted as day/month/year hours:minutes. It appears in the
                        // summary and, when no PDF is given, in the hashed text.
                        val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                            .format(Date())
                        // Empty when no user is signed in. The summary then omits the Usuario
                        // line.
                        val email = AuthRepository.currentUser?.email ?: ""

                        // Datos del documento a firmar: PDF o texto de la firma
                        val dataToSign = if (pdfBytes != null) {
                            pdfBytes
                        } else {
                            buildSignatureText("Huella biométrica", email, fecha, aclaracion, dniCuit).toByteArray(Charsets.UTF_8)
                        }

                        // Calcular SHA-256 del documento
                        val digest = MessageDigest.getInstance("SHA-256").digest(dataToSign)
                        // Each byte becomes two lowercase hex digits, negative bytes included, so
                        // the string is 64 characters long.
                        val hashHex = digest.joinToString("") { "%02x".format(it) }

                        // Firmar el digest con la clave privada protegida por biometría
                        sig.update(digest)
                        val signatureBytes = sig.sign()
                        val sigBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
                        val pubKeyBase64 = getPublicKeyBase64()

                        val signatureText = buildString {
                            appendLine("Firmado digitalmente — Huella biométrica")
                            if (email.isNotBlank()) appendLine("Usuario: $email")
                            if (aclaracion.isNotBlank()) appendLine("Aclaración: $aclaracion")
                            if (dniCuit.isNotBlank()) appendLine("DNI/CUIT: $dniCuit")
                            appendLine("Fecha: $fecha")
                            // Only the first 16 of the 64 hex characters are shown. The full hash
                            // is returned as documentHash.
                            append("Hash: ${hashHex.take(16)}...")
                        }

                        onSuccess(BiometricSignResult(signatureText, hashHex, sigBase64, pubKeyBase64))
                    } catch (e: Exception) {
                        Log.e("BIOMETRIC", "Error post-auth: ${e.message}")
                        onError("Error al generar la firma criptográfica: ${e.message}")
                    }
                }

                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    Log.e("BIOMETRIC", "onAuthenticationError: $code $msg")
                    if (code == BiometricPrompt.ERROR_USER_CANCELED ||
                        code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) return
                    onError("Error biométrico: $msg")
                }

                // Called for each rejected attempt while the prompt stays open, so onError can
                // fire several times and still be followed by onSuccess.
                override fun onAuthenticationFailed() {
                    Log.e("BIOMETRIC", "onAuthenticationFailed")
                    onError("Huella no reconocida. Intentá de nuevo.")
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Firma digital")
            .setSubtitle("Verificá tu identidad para firmar")
            .setAllowedAuthenticators(AUTHENTICATORS)
            // NO agregar setNegativeButtonText junto con DEVICE_CREDENTIAL (no permitido); sin él es obligatorio
            .apply { if (AUTHENTICATORS == BIOMETRIC_STRONG) setNegativeButtonText("Cancelar") }
            .build()

        Log.d("BIOMETRIC", "Llamando prompt.authenticate() con CryptoObject...")
        // The callbacks run on the main thread through the main executor.
        prompt.authenticate(promptInfo, cryptoObject)
    }
}
