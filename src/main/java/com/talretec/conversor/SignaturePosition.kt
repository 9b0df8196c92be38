/*
 * Zero-based page index and left/top ratios placing a signature box centre.
 */
package com.talretec.conversor

data class SignaturePosition(val pageIndex: Int, val xRatio: Float, val yRatio: Float)
