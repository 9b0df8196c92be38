/*
 * Moves the selected text element as the user drags it. Its position is stored as fractions of the
 * rendered page image's size, and each drag delta is converted into those fractions. The gesture
 * callback writes the new element list straight into the shared state.
 */
package com.talretec.conversor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.unit.IntSize

class PdfEditorDragHandler(
    private val imageRenderSize: androidx.compose.runtime.MutableState<IntSize>,
    private val elements: androidx.compose.runtime.MutableState<List<PdfElement>>,
    private val selId: androidx.compose.runtime.MutableState<Int>
) {
    // Moves the selected text element by the drag amount, kept within the page bounds
    suspend fun androidx.compose.ui.input.pointer.PointerInputScope.handleDrag() {
        detectDragGestures { _, drag ->
            val size = imageRenderSize.value
            // Until the page image has been measured its size is zero, and dividing by it would
            // give infinite ratios, so drags are ignored.
            if (size == IntSize.Zero) return@detectDragGestures
            val list = elements.value
            val idx = list.indexOfFirst { it.id == selId.value }
            // Nothing moves when no element has the selected id (index -1 gives null) or when the
            // selected element is an image.
            val cur = list.getOrNull(idx) as? PdfElement.TextElement ?: return@detectDragGestures
            // A pixel delta becomes a ratio, e.g. a 50 px drag on a 500 px wide image adds 0.1,
            // and the result is clamped to 0..1.
            val newXRatio = (cur.xRatio + drag.x / size.width).coerceIn(0f, 1f)
            val newYRatio = (cur.yRatio + drag.y / size.height).coerceIn(0f, 1f)
            // Building a new list rather than editing the old one gives the state a new value,
            // which lets the change be observed.
            val updated = list.toMutableList()
            updated[idx] = cur.copy(xRatio = newXRatio, yRatio = newYRatio)
            elements.value = updated
        }
    }
}
