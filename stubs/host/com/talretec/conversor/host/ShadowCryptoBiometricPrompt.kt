// Robolectric host stand-in for the system biometric prompt (the "sensor"): unlike Robolectric's own
// ShadowBiometricPrompt it hands the CryptoObject of authenticate() back on success, as a device does.
// Switched on in robolectric.properties. A test plays the user with authenticateCurrentSessionSuccessfully(),
// authenticateCurrentSessionWithError(code, message) or failCurrentSessionOnce(); whether a sensor is
// enrolled comes from Robolectric's ShadowBiometricManager (setCanAuthenticate, setAuthenticatorType).
// androidx.biometric shows the prompt through a delayed post: idle the main looper past it first.
package com.talretec.conversor.host

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class, minSdk = 28)
class ShadowCryptoBiometricPrompt {
    private class Session(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback
    )

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        session = Session(null, executor, callback)
        /**
         * Cancelling only drops the session silently, where the system prompt also reports
         * onAuthenticationError with BIOMETRIC_ERROR_CANCELED.
         */
        cancel.setOnCancelListener { session = null }
    }

    @Implementation
    protected fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        session = Session(crypto, executor, callback)
        cancel.setOnCancelListener { session = null }
    }

    companion object {
        private var session: Session? = null

        private fun take(): Session = session?.also { session = null } ?: throw IllegalStateException("no prompt is showing")

        @JvmStatic
        fun authenticateCurrentSessionSuccessfully() = take().let { s ->
            s.executor.execute {
                s.callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                )
            }
        }

        @JvmStatic
        fun authenticateCurrentSessionWithError(code: Int, message: String) = take().let { s ->
            s.executor.execute { s.callback.onAuthenticationError(code, message) }
        }

        @JvmStatic
        fun failCurrentSessionOnce() = session!!.let { s -> s.executor.execute { s.callback.onAuthenticationFailed() } }

        @JvmStatic
        @Resetter
        fun reset() {
            session = null
        }
    }
}
