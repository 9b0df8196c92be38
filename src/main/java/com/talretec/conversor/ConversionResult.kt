/*
 * Outcome of a single conversion: the produced file, or an error message.
 */
package com.talretec.conversor

import java.io.File

// --- LOS MODELOS ---

sealed class ConversionResult {
    data class Success(val outputFile: File) : ConversionResult()
    data class Error(val message: String) : ConversionResult()
}
