/*
 * Progress of a conversion: idle, loading, success, or failed with a message.
 */
package com.talretec.conversor

sealed class ConversionState {
    object Idle : ConversionState()
    object Loading : ConversionState()
    object Success : ConversionState()
    data class Error(val message: String) : ConversionState()
}
