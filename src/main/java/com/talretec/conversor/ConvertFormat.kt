/*
 * Describes a format: its id goes to runConversion, its label into history.
 */
package com.talretec.conversor

data class ConvertFormat(
    val id: String,
    val label: String,
    val icon: String,
    val mimeTypes: Array<String>,
)
