/*
 * A result is either text plus image labels, empty by default, or an error message.
 */
package com.talretec.conversor

sealed class OcrResult {
    data class Success(val text: String, val imageLabels: List<String> = emptyList()) : OcrResult()
    data class Error(val message: String) : OcrResult()
}
