/*
 * Holds one sheet's name, header cells and data rows as strings.
 */
package com.talretec.conversor

data class ExcelSheet(
    val name: String,
    val headers: List<String>,
    val rows: List<List<String>>,
)
