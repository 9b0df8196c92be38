/*
 * Pans and pinch-zooms a SignEl on the canvas. On each transform event it finds the element by id,
 * shifts its position by the pan as a fraction of canvas size, scales its size ratios by the zoom,
 * and writes back a new list.
 */
package com.talretec.conversor

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PdfCreatorTransformSignHandler(
    private val elements: MutableState<List<CreatorElement>>,
    private val el: CreatorElement,
    private val canvasW: MutableState<Float>,
    private val canvasH: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            val idx = elements.value.indexOfFirst { it.id == el.id }
            val cur = elements.value.getOrNull(idx) as? CreatorElement.SignEl ?: return@detectTransformGestures
            elements.value = elements.value.toMutableList().also { l ->
                l[idx] = cur.copy(
                    xRatio = (cur.xRatio + pan.x / canvasW.value).coerceIn(0.05f, 0.95f),
                    yRatio = (cur.yRatio + pan.y / canvasH.value).coerceIn(0.05f, 0.95f),
                    wRatio = (cur.wRatio * zoom).coerceIn(0.05f, 0.9f),
                    hRatio = (cur.hRatio * zoom).coerceIn(0.05f, 0.9f)
                )
            }
        }
    }
}
