/*
 * Text colours with a display label and RGB components from 0 to 1.
 */
package com.talretec.conversor

enum class SignatureTextColor(val label: String, val r: Float, val g: Float, val b: Float) {
    BLACK("Negro", 0.1f, 0.1f, 0.1f),
    WHITE("Blanco", 0.95f, 0.95f, 0.95f)
}
