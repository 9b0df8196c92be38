/*
 * Holds one block of Word text with flags for heading and bold formatting.
 */
package com.talretec.conversor

data class WordSection(
    val text: String,
    val isHeading: Boolean,
    val isBold: Boolean
)
