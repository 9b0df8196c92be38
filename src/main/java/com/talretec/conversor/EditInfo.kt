/*
 * Bundles a label, a package name and a generic MIME type.
 */
package com.talretec.conversor

data class EditInfo(
    val label: String,
    val googlePackage: String,
    val genericMime: String,
)
