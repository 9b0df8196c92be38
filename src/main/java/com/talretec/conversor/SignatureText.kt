/*
 * Builds the multi-line signature text and signs a PDF at a chosen position. Signing reads the
 * shared SignatureBitmapHolder.bitmap, so a drawn signature set earlier by the signature screen is
 * included.
 */
package com.talretec.conversor

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * The lines of a signature: method first, then user, aclaración and DNI/CUIT (each only when not
 * blank), then the date.
 */
fun buildSignatureText(method: String, email: String, fecha: String, aclaracion: String, dniCuit: String): String =
    buildString {
        appendLine("Firmado digitalmente — $method")
        if (email.isNotBlank()) appendLine("Usuario: $email")
        if (aclaracion.isNotBlank()) appendLine("Aclaración: $aclaracion")
        if (dniCuit.isNotBlank()) appendLine("DNI/CUIT: $dniCuit")
        // Only the date line uses append, so the text never ends in a newline. Example with a
        // blank email: method, Aclaración, DNI/CUIT, then Fecha.
        append("Fecha: $fecha")
    }

/**
 * Signs at the chosen spot with the drawn signature, if any; an error becomes an exception whose
 * message the caller shows.
 */
fun signPdfWithText(
    context: Context,
    inputUri: Uri,
    signatureText: String,
    position: SignaturePosition,
    textColor: SignatureTextColor
): File? = when (val result = SignatureManager.addSignatureAtPosition(
    context, inputUri, signatureText, position, textColor, SignatureBitmapHolder.bitmap
)) {
    is ConversionResult.Success -> result.outputFile
    is ConversionResult.Error -> throw Exception(result.message)
}
