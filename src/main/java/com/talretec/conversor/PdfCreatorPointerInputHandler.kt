package com.talretec.conversor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tools other than TEXT and SELECT install no tap handling.
 */
private fun PdfCreatorPointerInputHandler(
    tool: MutableState<CreatorTool>,
    elements: MutableState<List<CreatorElement>>,
    curPage: MutableState<Int>,
    canvasW: MutableState<Float>,
    canvasH: MutableState<Float>,
    selId: MutableState<Int>,
    editingTextId: MutableState<Int>,
    selColor: MutableState<Color>,
    inlineTextState: MutableState<com.talretec.conversor.InlineTextState>,
): suspend PointerInputScope.() -> Unit = {
    when (tool.value) {
        CreatorTool.TEXT -> detectTapGestures { pos ->
            // Seleccionar al tocar la zona de una caja de texto existente
            val hit = elements.value.filterIsInstance<CreatorElement.TextEl>()
                .filter { it.pageIndex == curPage.value }
                .lastOrNull { el ->
                    val cx = el.xRatio * canvasW.value; val cy = el.yRatio * canvasH.value
                    // Zona clicable: caja de texto (ancho aprox, alto fontSize)
                    pos.x in cx..(cx + 300f) && pos.y in (cy - el.fontSize * 2)..(cy + 10f)
                }
            // A tap on existing text only selects it. A new box opens only once the canvas has a
            // measured size, which keeps the divisions below from dividing by zero.
            if (hit != null) selId.value = hit.id
            else if (canvasW.value > 0f && canvasH.value > 0f) {
                // Cerrar la edición anterior antes de abrir una nueva
                editingTextId.value = -1
                // Clamping keeps a new box away from the right and bottom edges, e.g. a tap at
                // x=950 on a 1000-wide canvas gives 0.95, stored as 0.9.
                inlineTextState.value = com.talretec.conversor.InlineTextState(
                    color = selColor.value,
                    xRatio = (pos.x / canvasW.value).coerceIn(0f, 0.9f),
                    yRatio = (pos.y / canvasH.value).coerceIn(0f, 0.95f))
            }
        }
        CreatorTool.SELECT -> detectTapGestures { pos ->
            // Hit testing según el tipo de elemento
            if (canvasW.value <= 0f || canvasH.value <= 0f) return@detectTapGestures
            // Normalised 0..1 coordinates, the same space as the elements' ratio fields.
            val nx = pos.x / canvasW.value; val ny = pos.y / canvasH.value

            // lastOrNull makes overlapping elements resolve to the latest one in the list.
            val hit = elements.value.filter { it.pageIndex == curPage.value }.lastOrNull { el ->
                when (el) {
                    is CreatorElement.TextEl ->
                        nx in el.xRatio..(el.xRatio + 0.5f) && Math.abs(ny - el.yRatio) < 0.08f
                    is CreatorElement.ImageEl ->
                        nx in (el.xRatio - el.wRatio/2)..(el.xRatio + el.wRatio/2) &&
                        ny in (el.yRatio - el.hRatio/2)..(el.yRatio + el.hRatio/2)
                    is CreatorElement.SignEl ->
                        nx in (el.xRatio - el.wRatio/2)..(el.xRatio + el.wRatio/2) &&
                        ny in (el.yRatio - el.hRatio/2)..(el.yRatio + el.hRatio/2)
                    is CreatorElement.RectEl ->
                        nx in el.xRatio..(el.xRatio + el.wRatio) &&
                        ny in el.yRatio..(el.yRatio + el.hRatio)
                    is CreatorElement.CircleEl -> {
                        // Comprobar contra el círculo, no el cuadrado
                        val dx = nx - el.xRatio; val dy = ny - el.yRatio
                        // The extra 0.03 lets taps just outside the rim still hit.
                        Math.sqrt((dx*dx + dy*dy).toDouble()).toFloat() <= el.rRatio + 0.03f
                    }
                    is CreatorElement.LineEl -> {
                        // Distancia punto a segmento
                        val dx = el.x2Ratio - el.x1Ratio; val dy = el.y2Ratio - el.y1Ratio
                        val len = Math.sqrt((dx*dx + dy*dy).toDouble()).toFloat()
                        // Near-zero-length lines never hit, which avoids dividing by zero below.
                        if (len < 0.001f) false
                        else {
                            // For segment (0,0)-(0.5,0) and tap (0.25,0.03): t=0.5, distance 0.03,
                            // a hit.
                            val t = ((nx - el.x1Ratio)*dx + (ny - el.y1Ratio)*dy) / (len*len)
                            // Clamping measures past the ends to the nearest endpoint.
                            val tc = t.coerceIn(0f, 1f)
                            val px = el.x1Ratio + tc*dx; val py = el.y1Ratio + tc*dy
                            Math.sqrt(((nx-px)*(nx-px) + (ny-py)*(ny-py)).toDouble()).toFloat() < 0.05f
                        }
                    }
                    is CreatorElement.DrawEl -> {
                        // Comprobar contra los puntos del trazo, no el bounding box
                        el.xRatios.flatten().zip(el.yRatios.flatten()).any { (px, py) ->
                            Math.abs(px - nx) < 0.06f && Math.abs(py - ny) < 0.06f
                        }
                    }
                    else -> false
                }
            }
            // Deseleccionar si se toca fuera de cualquier elemento
            selId.value = hit?.id ?: -1
        }
        else -> {}
    }
}
