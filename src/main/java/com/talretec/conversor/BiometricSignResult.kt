/*
 * Holds one signature's summary text, hex hash, Base64 signature and public key.
 */
package com.talretec.conversor

data class BiometricSignResult(
    val signatureText: String,
    val documentHash: String,
    val cryptoSignature: String,   // Base64
    val publicKeyBase64: String
)
