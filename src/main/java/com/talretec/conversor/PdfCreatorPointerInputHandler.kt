/*
 * Turns pointer gestures on the PDF creator canvas into edits of a shared element list, based on
 * the active tool. PdfCreatorTapHandler handles taps. With TEXT it selects an existing text box or
 * opens an inline text editor at the tapped spot. With SELECT it hit-tests elements on the current
 * page and sets or clears the selection. PdfCreatorPointerInputHandler handles drags and
 * transforms: freehand strokes, rectangles, circles and lines drawn by dragging, moving the
 * selected element, and panning and scaling images and signatures. Both read and write the same
 * MutableState holders, store positions as fractions of canvasW and canvasH, and skip work while
 * the canvas size is still zero.
 */
package com.talretec.conversor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Returns a suspend lambda for pointer input that captures the caller's state holders, so every
 * selection or new editor shows up through them. The tool is read once when the lambda starts, and
 * tools other than TEXT and SELECT install no tap detector.
 */
internal fun PdfCreatorTapHandler(
    tool: MutableState<CreatorTool>,
    elements: MutableState<List<CreatorElement>>,
    curPage: MutableState<Int>,
    canvasW: MutableState<Float>,
    canvasH: MutableState<Float>,
    selId: MutableState<Int>,
    editingTextId: MutableState<Int>,
    selColor: MutableState<Color>,
    inlineTextState: MutableState<InlineTextState?>,
): suspend PointerInputScope.() -> Unit = {
    when (tool.value) {
        // The hit zone is in canvas pixels. It runs 300 px to the right of the text origin, and
        // from two font sizes above it to 10 px below it. When boxes overlap, lastOrNull picks the
        // last one in the list. Example: origin (100, 200) with fontSize 16 gives x 100..400 and y
        // 168..210.
        CreatorTool.TEXT -> detectTapGestures { pos ->
            // Seleccionar al tocar la zona de una caja de texto existente
            val hit = elements.value.filterIsInstance<CreatorElement.TextEl>()
                .filter { it.pageIndex == curPage.value }
                .lastOrNull { el ->
                    val cx = el.xRatio * canvasW.value; val cy = el.yRatio * canvasH.value
                    // Zona clicable: caja de texto (ancho aprox, alto fontSize)
                    pos.x in cx..(cx + 300f) && pos.y in (cy - el.fontSize * 2)..(cy + 10f)
                }
            // A tap on an existing box only selects it. A tap on empty space opens a new editor
            // only once the canvas has a nonzero measured size, which also prevents division by
            // zero below.
            if (hit != null) selId.value = hit.id
            else if (canvasW.value > 0f && canvasH.value > 0f) {
                // Cerrar la edición anterior antes de abrir una nueva
                editingTextId.value = -1
                // The start point is stored as fractions, capped at 0.9 horizontally and 0.95
                // vertically so a new box never starts at the right or bottom edge. Example: a tap
                // at x 950 on a 1000 px canvas gives 0.9, not 0.95.
                inlineTextState.value = InlineTextState(
                    color = selColor.value,
                    xRatio = (pos.x / canvasW.value).coerceIn(0f, 0.9f),
                    yRatio = (pos.y / canvasH.value).coerceIn(0f, 0.95f))
            }
        }
        // Hit zones in this branch are in normalized units, unlike the pixel zones in the TEXT
        // branch. The same text box can therefore have a different clickable area under SELECT.
        CreatorTool.SELECT -> detectTapGestures { pos ->
            // Hit testing según el tipo de elemento
            if (canvasW.value <= 0f || canvasH.value <= 0f) return@detectTapGestures
            // The tap is converted to fractions of the canvas to match how elements store
            // positions; it is not clamped.
            val nx = pos.x / canvasW.value; val ny = pos.y / canvasH.value

            // Only elements on the current page are candidates, and the last matching element in
            // the list wins. Text uses a band 0.5 wide to the right of its origin and within 0.08
            // vertically. Images and signatures are boxes centred on their position, while
            // rectangles are anchored at their top-left corner.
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
                        // A tap within the radius plus a 0.03 margin counts, which makes outlines
                        // and small circles easier to hit.
                        Math.sqrt((dx*dx + dy*dy).toDouble()).toFloat() <= el.rRatio + 0.03f
                    }
                    is CreatorElement.LineEl -> {
                        // Distancia punto a segmento
                        val dx = el.x2Ratio - el.x1Ratio; val dy = el.y2Ratio - el.y1Ratio
                        // len is the segment length in normalized units.
                        val len = Math.sqrt((dx*dx + dy*dy).toDouble()).toFloat()
                        // A near-zero-length segment has no direction to project onto and would
                        // divide by zero below, so it never matches.
                        if (len < 0.001f) false
                        else {
                            // t is the tap's projection onto the segment as a fraction of its
                            // length, from 0 at the start to 1 at the end. Example: segment
                            // (0,0)-(1,0) and tap (0.25,0.03) give t 0.25.
                            val t = ((nx - el.x1Ratio)*dx + (ny - el.y1Ratio)*dy) / (len*len)
                            // Clamping keeps the nearest point on the segment itself, so taps past
                            // either end are measured against that endpoint.
                            val tc = t.coerceIn(0f, 1f)
                            val px = el.x1Ratio + tc*dx; val py = el.y1Ratio + tc*dy
                            // Continuing the example: the nearest point is (0.25,0), the distance
                            // is 0.03, which is under 0.05, so it is a hit.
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

/**
 * Installs drag and transform detectors for the drawing and editing tools. curPath, dragStart and
 * dragCur are shared state that hold the stroke or shape in progress while the gesture runs.
 * elements and nextId receive the finished result.
 */
internal class PdfCreatorPointerInputHandler(
    private val tool: MutableState<CreatorTool>,
    private val curPath: MutableState<List<Offset>>,
    private val canvasW: MutableState<Float>,
    private val canvasH: MutableState<Float>,
    private val elements: MutableState<List<CreatorElement>>,
    private val nextId: MutableState<Int>,
    private val curPage: MutableState<Int>,
    private val selColor: MutableState<Color>,
    private val selStroke: MutableState<Float>,
    private val dragStart: MutableState<Offset?>,
    private val dragCur: MutableState<Offset?>,
    private val selId: MutableState<Int>
) : PointerInputEventHandler {
    // Element positions are stored as fractions of the canvas size.
    override suspend fun PointerInputScope.invoke() {
        // Each branch installs one detector that keeps handling gestures until the block is
        // cancelled, so the tool read here stays in force for that run.
        when (tool.value) {
                        // The stroke is collected in pixels. onDragStart seeds it with the down
                        // point, and each onDrag appends the last point plus the drag delta.
                        CreatorTool.DRAW -> detectDragGestures(
                            onDragStart  = { curPath.value = listOf(it) },
                            onDragEnd  = {
                                if (curPath.value.size > 1 && canvasW.value > 0 && canvasH.value > 0) {
                                    // Points are normalized and clamped to 0..1, so in the
                                    // fractional copy a stroke that leaves the canvas is pinned to
                                    // its edge. The pixel copy keeps the raw points.
                                    val xR = curPath.value.map { (it.x / canvasW.value).coerceIn(0f, 1f) }
                                    val yR = curPath.value.map { (it.y / canvasH.value).coerceIn(0f, 1f) }
                                    // nextId.value++ passes the current id and then increments it,
                                    // so each new element gets a fresh id. The element stores a
                                    // single path, both in pixels and as fractions.
                                    elements.value = elements.value + CreatorElement.DrawEl(
                                        nextId.value++, curPage.value,
                                        listOf(curPath.value), selColor.value, selStroke.value,
                                        listOf(xR), listOf(yR)
                                    )
                                    // The path is cleared only when an element was created. A
                                    // single-point drag, or a drag on a zero-size canvas, leaves
                                    // curPath as it was.
                                    curPath.value = emptyList()
                                }
                            },
                            onDrag = { _, d ->
                                val last = curPath.value.lastOrNull()
                                if (last != null) curPath.value = curPath.value + (last + d)
                            }
                        )
                        // For shapes only the start and current points matter. onDrag moves
                        // dragCur by each delta, and both points are reset to null at the end
                        // whether or not a shape was made.
                        CreatorTool.RECT, CreatorTool.CIRCLE, CreatorTool.LINE ->
                            detectDragGestures(
                                onDragStart = { dragStart.value = it; dragCur.value = it },
                                onDragEnd = {
                                    val s = dragStart.value; val e = dragCur.value
                                    if (s != null && e != null && canvasW.value > 0 && canvasH.value > 0) {
                                        // Start and end points are normalized without clamping.
                                        val x1 = s.x / canvasW.value; val y1 = s.y / canvasH.value
                                        val x2 = e.x / canvasW.value; val y2 = e.y / canvasH.value
                                        elements.value = when (tool.value) {
                                            // A rectangle is stored as its top-left corner plus
                                            // its size, so the drag direction does not matter.
                                            // Example: x going from 0.6 to 0.2 gives xRatio 0.2
                                            // and wRatio 0.4.
                                            CreatorTool.RECT -> elements.value + CreatorElement.RectEl(
                                                nextId.value++, curPage.value,
                                                minOf(x1,x2), minOf(y1,y2),
                                                maxOf(x1,x2)-minOf(x1,x2), maxOf(y1,y2)-minOf(y1,y2),
                                                selColor.value, false, selStroke.value)
                                            // The circle is centred midway between the two points,
                                            // and its radius is half the horizontal span only.
                                            // Example: x from 0.2 to 0.6 gives centre x 0.4 and
                                            // radius 0.2, whatever the vertical extent.
                                            CreatorTool.CIRCLE -> elements.value + CreatorElement.CircleEl(
                                                nextId.value++, curPage.value,
                                                (x1+x2)/2f, (y1+y2)/2f,
                                                abs(x2 - x1) / 2f, selColor.value, false, selStroke.value)
                                            // A line keeps the raw start and end points, so its
                                            // direction follows the drag.
                                            CreatorTool.LINE -> elements.value + CreatorElement.LineEl(
                                                nextId.value++, curPage.value, x1,y1,x2,y2,
                                                selColor.value, selStroke.value)
                                            else -> elements.value
                                        }
                                    }
                                    dragStart.value = null; dragCur.value = null
                                },
                                onDrag = { _, d -> dragCur.value = dragCur.value?.plus(d) }
                            )
                        // Dragging moves the element whose id is selId by each delta, converted to
                        // fractions. Nothing happens when there is no selection (a negative id) or
                        // the canvas width is zero. Image and signature centres are kept within
                        // 0.05..0.95; the positions of other element types are kept within 0..1.
                        CreatorTool.SELECT -> detectDragGestures(
                            onDragStart = {},
                            onDragEnd = {},
                            onDrag = { _, d ->
                                if (selId.value < 0 || !(canvasW.value > 0)) return@detectDragGestures
                                val idx = elements.value.indexOfFirst { it.id == selId.value }
                                val el  = elements.value.getOrNull(idx) ?: return@detectDragGestures
                                val dx = d.x / canvasW.value; val dy = d.y / canvasH.value
                                val updated = elements.value.toMutableList()
                                updated[idx] = when (el) {
                                    is CreatorElement.TextEl   -> el.copy(xRatio = (el.xRatio+dx).coerceIn(0f,1f), yRatio = (el.yRatio+dy).coerceIn(0f,1f))
                                    is CreatorElement.ImageEl  -> el.copy(xRatio = (el.xRatio+dx).coerceIn(0.05f,0.95f), yRatio = (el.yRatio+dy).coerceIn(0.05f,0.95f))
                                    is CreatorElement.SignEl   -> el.copy(xRatio = (el.xRatio+dx).coerceIn(0.05f,0.95f), yRatio = (el.yRatio+dy).coerceIn(0.05f,0.95f))
                                    is CreatorElement.RectEl   -> el.copy(xRatio = (el.xRatio+dx).coerceIn(0f,1f), yRatio = (el.yRatio+dy).coerceIn(0f,1f))
                                    is CreatorElement.CircleEl -> el.copy(xRatio = (el.xRatio+dx).coerceIn(0f,1f), yRatio = (el.yRatio+dy).coerceIn(0f,1f))
                                    is CreatorElement.LineEl   -> el.copy(x1Ratio=(el.x1Ratio+dx).coerceIn(0f,1f), y1Ratio=(el.y1Ratio+dy).coerceIn(0f,1f), x2Ratio=(el.x2Ratio+dx).coerceIn(0f,1f), y2Ratio=(el.y2Ratio+dy).coerceIn(0f,1f))
                                    is CreatorElement.DrawEl   -> el.copy(
                                        paths   = el.paths.map   { path -> path.map { pt -> Offset(pt.x + d.x, pt.y + d.y) } },
                                        xRatios = el.xRatios.map { r -> r.map { (it+dx).coerceIn(0f,1f) } },
                                        yRatios = el.yRatios.map { r -> r.map { (it+dy).coerceIn(0f,1f) } })
                                    else -> el
                                }
                                elements.value = updated
                            })
                        // With IMAGE or SIGN, the gesture acts on the selected element. Pan moves
                        // its centre by the pan converted to fractions, and zoom multiplies its
                        // width and height, each clamped to 0.05..0.9. Example: wRatio 0.4 with
                        // zoom 1.5 gives 0.6, while 0.8 would give 1.2 and is capped at 0.9.
                        CreatorTool.IMAGE, CreatorTool.SIGN ->
                            detectTransformGestures { _, pan, zoom, _ ->
                                val el = elements.value.firstOrNull{it.id==selId.value}; if(el==null||!(canvasW.value>0)||!(canvasH.value>0)) return@detectTransformGestures
                                // The list is rebuilt with only the selected element replaced. A
                                // selected element of any other type is returned unchanged.
                                elements.value = elements.value.map { e ->
                                    if (e.id == selId.value) when (e) {
                                        is CreatorElement.ImageEl -> e.copy(xRatio=(e.xRatio+pan.x/canvasW.value).coerceIn(0.05f,0.95f), yRatio=(e.yRatio+pan.y/canvasH.value).coerceIn(0.05f,0.95f), wRatio=(e.wRatio*zoom).coerceIn(0.05f,0.9f), hRatio=(e.hRatio*zoom).coerceIn(0.05f,0.9f))
                                        is CreatorElement.SignEl  -> e.copy(xRatio=(e.xRatio+pan.x/canvasW.value).coerceIn(0.05f,0.95f), yRatio=(e.yRatio+pan.y/canvasH.value).coerceIn(0.05f,0.95f), wRatio=(e.wRatio*zoom).coerceIn(0.05f,0.9f), hRatio=(e.hRatio*zoom).coerceIn(0.05f,0.9f))
                                        else -> e
                                    } else e
                                }
                            }
                        else -> {}
                    }
    }
}
