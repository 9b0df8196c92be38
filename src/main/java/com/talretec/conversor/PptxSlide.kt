/*
 * Bundles a slide's index, title and text lines into one immutable value.
 */
package com.talretec.conversor

data class PptxSlide(val index: Int, val title: String, val lines: List<String>)
