/*
 * Moves a text element while it is dragged, writing its updated position into the shared element
 * list on every drag event.
 */
package com.talretec.conversor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PdfCreatorDragTextHandler(
    private val elements: MutableState<List<CreatorElement>>,
    private val el: CreatorElement,
    private val canvasW: MutableState<Float>,
    private val canvasH: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { _, drag ->
            val idx = elements.value.indexOfFirst { it.id == el.id }
            // Ends this event quietly if the id is no longer in the list or the element there is
            // not text.
            val cur = elements.value.getOrNull(idx) as? CreatorElement.TextEl ?: return@detectDragGestures
            // Each pixel delta becomes a canvas fraction clamped to 0..1, so xRatio 0.5 dragged 30
            // px on a 300 px canvas becomes 0.6.
            elements.value = elements.value.toMutableList().also { list ->
                list[idx] = cur.copy(
                    xRatio = (cur.xRatio + drag.x / canvasW.value).coerceIn(0f, 1f),
                    yRatio = (cur.yRatio + drag.y / canvasH.value).coerceIn(0f, 1f)
                )
            }
        }
    }
}
