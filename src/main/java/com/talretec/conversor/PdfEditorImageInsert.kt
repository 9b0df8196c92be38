/*
 * Adds a bitmap as an image element centred on the current page and selects it.
 */
package com.talretec.conversor

class PdfEditorImageInsert(
    private val bmp: android.graphics.Bitmap,
    private val elements: androidx.compose.runtime.MutableState<List<PdfElement>>,
    private val nextId: androidx.compose.runtime.MutableState<Int>,
    private val currentPage: androidx.compose.runtime.MutableState<Int>,
    private val selId: androidx.compose.runtime.MutableState<Int>
) {
    fun addImage() {
        val currentList = elements.value
        val id = nextId.value
        // The counter is bumped before the element is added, so each new element gets a fresh id.
        nextId.value = id + 1
        elements.value = currentList + PdfElement.ImageElement(
            id = id, bitmap = bmp,
            xRatio = 0.5f, yRatio = 0.5f,
            pageIndex = currentPage.value
        )
        // The new element was appended, so the last element is the just-added image.
        selId.value = elements.value.last().id
    }
}
