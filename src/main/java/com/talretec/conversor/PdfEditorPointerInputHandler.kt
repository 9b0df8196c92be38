/*
 * Turns taps and drags on the rendered page into edits of shared Compose state, reading
 * `mode.value` once when the handler starts and installing one gesture detector for that mode.
 * Every stored position is a ratio of the page, computed by subtracting `imageOffset` (the page's
 * top-left corner on screen) and dividing by `imageRenderSize`; hit tests run the same conversion
 * in reverse to get screen pixels. Selection, text editing, drawing, shape, erase and image modes
 * all change the same `elements` list and draw new ids from `nextId`. Fields such as `selId`,
 * `editingTextId`, `inlineTextState` and the drag fields carry the results to the rest of the
 * editor.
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
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/**
 * Maneja toda la interacción del usuario según el modo activo.
 */
class PdfEditorPointerInputHandler(
    private val mode: MutableState<EditorMode>,
    private val elements: MutableState<List<PdfElement>>,
    private val currentPage: MutableState<Int>,
    private val imageOffset: MutableState<Offset>,
    private val imageRenderSize: MutableState<IntSize>,
    private val selId: MutableState<Int>,
    private val editingTextId: MutableState<Int>,
    private val inlineTextState: MutableState<InlineTextState?>,
    private val selectedColor: MutableState<Color>,
    private val currentPath: MutableState<List<Offset>>,
    private val nextId: MutableState<Int>,
    private val dragStart: MutableState<Offset?>,
    private val dragCur: MutableState<Offset?>,
    private val isDragging: MutableState<Boolean>,
    private val shapeType: MutableState<ShapeType>
) : PointerInputEventHandler {

    /**
     * Only the branch that matches the mode at this moment runs, so a later change to `mode` does
     * not switch detectors inside this same call.
     */
    override suspend fun PointerInputScope.invoke() {
        when (mode.value) {
            // ─── MODO SELECCIÓN ────────────────────────────────────────────────
            EditorMode.SELECT -> {
                // Tapping selects one element on the current page, and a text element is chosen
                // ahead of an image element.
                detectTapGestures { offset ->
                    val pg = currentPage.value

                    // Buscar elemento bajo el tap (TextElement o ImageElement)
                    val tapText = elements.value.filterIsInstance<PdfElement.TextElement>()
                        .filter { it.pageIndex == pg }.findLast { el ->
                            val ex =
                                imageOffset.value.x + el.xRatio * imageRenderSize.value.width
                            // Text is anchored at its ratio point. With `imageOffset` (50,100), a
                            // 1000x800 page and ratios (0.2,0.5), the anchor is (250,500).
                            val ey =
                                imageOffset.value.y + el.yRatio * imageRenderSize.value.height
                            // The hit box is a fixed 200 px wide to the right of the anchor and
                            // runs from 30 px above it to 10 px below it. In the example that
                            // gives x 250..450 and y 470..510, whatever the text's length or size.
                            offset.x >= ex && offset.x <= ex + 200f &&
                                    offset.y >= ey - 30f && offset.y <= ey + 10f
                        }
                    // `findLast` returns the element latest in the list when several overlap.
                    val tapImg = elements.value.filterIsInstance<PdfElement.ImageElement>()
                        .filter { it.pageIndex == pg }.findLast { el ->
                            val ex =
                                imageOffset.value.x + el.xRatio * imageRenderSize.value.width
                            // Images are anchored at their centre, unlike text.
                            val ey =
                                imageOffset.value.y + el.yRatio * imageRenderSize.value.height
                            // These are half sizes. A `wRatio` of 0.3 on a 1000 px page gives `hw`
                            // = 150, so the box spans 150 px on each side of the centre.
                            val hw = imageRenderSize.value.width * el.wRatio / 2f
                            val hh = imageRenderSize.value.height * el.hRatio / 2f
                            // Both bounds are inclusive, so a tap exactly on an edge counts as a
                            // hit.
                            offset.x >= ex - hw && offset.x <= ex + hw &&
                                    offset.y >= ey - hh && offset.y <= ey + hh
                        }
                    // A value of -1 means nothing is selected, so a tap on empty space clears the
                    // current selection.
                    selId.value = tapText?.id ?: tapImg?.id ?: -1
                }
            }

            // ─── MODO TEXTO ────────────────────────────────────────────────────
            EditorMode.TEXT -> {
                // A tap either opens the inline editor on an existing text or starts a new text
                // where the tap landed.
                detectTapGestures { offset ->
                    // ¿Tocó un texto existente? → editarlo
                    val tapText = elements.value.filterIsInstance<PdfElement.TextElement>()
                        .filter { it.pageIndex == currentPage.value }.findLast { el ->
                            val ex =
                                imageOffset.value.x + el.xRatio * imageRenderSize.value.width
                            // This box is larger than the one used in selection mode: 300 px wide,
                            // reaching `fontSize * 2` above the anchor. With `fontSize` 12 it
                            // starts 24 px above the anchor.
                            val ey =
                                imageOffset.value.y + el.yRatio * imageRenderSize.value.height
                            // Área de click aproximada del texto (ancho fijo, alto por tamaño)
                            offset.x >= ex && offset.x <= ex + 300f &&
                                    offset.y >= ey - el.fontSize * 2 && offset.y <= ey + 10f
                        }
                    // Setting `inlineTextState` to a non-null value opens the editor, and the
                    // copied fields preload every style of the tapped text.
                    if (tapText != null) {
                        // Abrir editor inline con datos del texto tocado
                        val ex =
                            tapText.xRatio * imageRenderSize.value.width + imageOffset.value.x
                        val ey =
                            tapText.yRatio * imageRenderSize.value.height + imageOffset.value.y
                        // A non-negative `editingTextId` marks the editor session as an edit of
                        // that element, not a new text.
                        editingTextId.value = tapText.id
                        inlineTextState.value = InlineTextState(
                            text = tapText.text,
                            fontSize = tapText.fontSize,
                            bold = tapText.bold,
                            italic = tapText.italic,
                            underline = tapText.underline,
                            font = tapText.font,
                            align = tapText.align,
                            color = tapText.color,
                            bgColor = tapText.bgColor,
                            xRatio = tapText.xRatio,
                            yRatio = tapText.yRatio
                        )
                    } else {
                        // Tap en área vacía → crear nuevo texto
                        val tx = imageOffset.value.x
                        // `tx`/`ty` is the page's top-left corner on screen, used to reject taps
                        // that fall outside the page.
                        val ty = imageOffset.value.y
                        // A tap outside the rendered page leaves both `editingTextId` and
                        // `inlineTextState` as they were.
                        if (offset.x >= tx && offset.x <= tx + imageRenderSize.value.width &&
                            offset.y >= ty && offset.y <= ty + imageRenderSize.value.height
                        ) {
                            // -1 tells the editor that the text is new and has no element yet.
                            editingTextId.value = -1
                            // Clamping keeps a new text from starting at the very right or bottom
                            // edge. A tap 990 px into a 1000 px page gives 0.99, which is stored
                            // as 0.9.
                            inlineTextState.value = InlineTextState(
                                xRatio = ((offset.x - imageOffset.value.x) / imageRenderSize.value.width).coerceIn(
                                    0f,
                                    0.9f
                                ),
                                yRatio = ((offset.y - imageOffset.value.y) / imageRenderSize.value.height).coerceIn(
                                    0f,
                                    0.95f
                                ),
                                color = selectedColor.value
                            )
                        }
                    }
                }
            }

            // ─── MODO DIBUJO ───────────────────────────────────────────────────
            EditorMode.DRAW -> {
                // The start point seeds the stroke, and each drag delta adds one point, so the
                // stroke is built in screen pixels and only normalised when the finger lifts.
                detectDragGestures(
                    onDragStart = { currentPath.value = listOf(it) },
                    onDragEnd = {
                        if (currentPath.value.size > 1) {
                            // Guardar el trazo como DrawElement en la lista unificada
                            val pathNorm = currentPath.value.map { p ->
                                // Coordenadas normalizadas respecto a la imagen
                                val nx =
                                    ((p.x - imageOffset.value.x) / imageRenderSize.value.width).coerceIn(
                                        0f,
                                        1f
                                    )
                                // Points dragged past the page are clamped onto its border, so a
                                // stroke that leaves the page is flattened along the edge.
                                val ny =
                                    ((p.y - imageOffset.value.y) / imageRenderSize.value.height).coerceIn(
                                        0f,
                                        1f
                                    )
                                // Each point becomes an (x, y) ratio pair, which is split below
                                // into parallel x and y lists.
                                nx to ny
                            }
                            // Buscar si ya hay un DrawElement para esta página
                            val existingDraw =
                                elements.value.findLast { it is PdfElement.DrawElement && it.pageIndex == currentPage.value } as? PdfElement.DrawElement
                            // Each page keeps one `DrawElement` that collects all its strokes.
                            // `paths`, `xRatios` and `yRatios` grow together, one entry per
                            // stroke, so the same index refers to the same stroke in each list.
                            elements.value = if (existingDraw != null) {
                                // Añadir al DrawElement existente
                                val idx = elements.value.lastIndexOf(existingDraw)
                                // A mutable copy is replaced whole, so that assigning
                                // `elements.value` is seen as a state change.
                                elements.value.toMutableList().also {
                                    // The copy keeps the element's existing color and id, and only
                                    // the stroke lists grow.
                                    it[idx] = existingDraw.copy(
                                        paths = existingDraw.paths + listOf(currentPath.value),
                                        xRatios = existingDraw.xRatios + listOf(pathNorm.map { p -> p.first }),
                                        yRatios = existingDraw.yRatios + listOf(pathNorm.map { p -> p.second })
                                    )
                                }
                            } else {
                                // Crear un nuevo DrawElement con este trazo
                                elements.value + PdfElement.DrawElement(
                                    id = nextId.value++,
                                    paths = listOf(currentPath.value),
                                    pageIndex = currentPage.value,
                                    color = selectedColor.value,
                                    xRatios = listOf(pathNorm.map { it.first }),
                                    yRatios = listOf(pathNorm.map { it.second })
                                )
                            }
                            // A one-point stroke is not cleared here; the next drag start
                            // overwrites it.
                            currentPath.value = emptyList()
                        }
                    }
                ) { _, drag ->
                    val last = currentPath.value.lastOrNull() ?: return@detectDragGestures
                    // Adding each delta to the last point turns the relative movements into
                    // absolute screen positions.
                    currentPath.value = currentPath.value + (last + drag)
                }
            }

            // ─── MODO FORMA / BORRADOR ─────────────────────────────────────────
            EditorMode.SHAPE, EditorMode.ERASE -> {
                // `dragStart`, `dragCur` and `isDragging` expose the rectangle in progress while
                // the finger moves. They are reset at the end of every drag, whether or not an
                // element was stored.
                detectDragGestures(
                    onDragStart = {
                        dragStart.value = it
                        dragCur.value = it
                        isDragging.value = true
                    },
                    onDragEnd = {
                        val s = dragStart.value
                        val e = dragCur.value
                        if (s != null && e != null && imageRenderSize.value != IntSize.Zero) {
                            // The top-left corner comes from `minOf`, so dragging in any direction
                            // gives the same box. Example: s=(300,200), e=(150,400), offset
                            // (50,100), page 1000x800 gives nx 0.1 and ny 0.125.
                            val nx =
                                ((minOf(s.x, e.x) - imageOffset.value.x) / imageRenderSize.value.width).coerceIn(
                                    0f,
                                    1f
                                )
                            // The same conversion is applied vertically, using the smaller y of
                            // the two points.
                            val ny =
                                ((minOf(s.y, e.y) - imageOffset.value.y) / imageRenderSize.value.height).coerceIn(
                                    0f,
                                    1f
                                )
                            // Width and height come from the absolute difference of the two
                            // points; the same example gives nw 0.15 and nh 0.25.
                            val nw = (abs(e.x - s.x) / imageRenderSize.value.width).coerceIn(
                                0f,
                                1f
                            )
                            val nh = (abs(e.y - s.y) / imageRenderSize.value.height).coerceIn(
                                0f,
                                1f
                            )
                            // Both sides must exceed 1% of the page, e.g. more than 10 px on a
                            // 1000 px width; a line needs only one, so horizontal and vertical
                            // lines are stored too.
                            val isLine = mode.value == EditorMode.SHAPE && shapeType.value == ShapeType.LINE
                            // Drags below the threshold store nothing, but the drag state is still
                            // cleared below.
                            if (if (isLine) nw > 0.01f || nh > 0.01f else nw > 0.01f && nh > 0.01f) {
                                // The erase branch is tested first, so in erase mode the shape
                                // type has no effect. Shape types with no branch of their own
                                // leave the list as it is.
                                elements.value = when {
                                    mode.value == EditorMode.ERASE -> {
                                        // Erase areas use the same normalised rectangle as
                                        // rectangles: top-left corner, width, height and page.
                                        elements.value + PdfElement.EraseElement(
                                            nextId.value++, nx, ny, nw, nh, currentPage.value
                                        )
                                    }

                                    // Rectangles store the top-left corner and the size, not the
                                    // two dragged points.
                                    shapeType.value == ShapeType.RECT -> {
                                        elements.value + PdfElement.RectElement(
                                            nextId.value++, nx, ny, nw, nh, currentPage.value,
                                            color = selectedColor.value
                                        )
                                    }

                                    // A circle is fitted to the drag's horizontal extent only. The
                                    // vertical size of the drag does not affect it.
                                    shapeType.value == ShapeType.CIRCLE -> {
                                        // The radius is half the normalised width: a 200 px wide
                                        // drag on a 1000 px page gives nw 0.2 and a radius of 0.1,
                                        // measured against page width.
                                        val radius = nw / 2
                                        // The centre is the midpoint of the raw drag points,
                                        // clamped only after conversion, so it is not taken from
                                        // the clamped `nx`.
                                        val cx =
                                            ((s.x + e.x) / 2f - imageOffset.value.x) / imageRenderSize.value.width
                                        val cy =
                                            ((s.y + e.y) / 2f - imageOffset.value.y) / imageRenderSize.value.height
                                        elements.value + PdfElement.CircleElement(
                                            nextId.value++,
                                            cx.coerceIn(0f, 1f), cy.coerceIn(0f, 1f),
                                            radius, currentPage.value, color = selectedColor.value
                                        )
                                    }

                                    // A line keeps the actual start and end points, so its
                                    // direction is kept, unlike the rectangle's top-left corner.
                                    shapeType.value == ShapeType.LINE -> {
                                        // Each endpoint is normalised and clamped on its own, so a
                                        // line dragged past the page ends on the page border.
                                        val lx1 =
                                            ((s.x - imageOffset.value.x) / imageRenderSize.value.width).coerceIn(
                                                0f,
                                                1f
                                            )
                                        val ly1 =
                                            ((s.y - imageOffset.value.y) / imageRenderSize.value.height).coerceIn(
                                                0f,
                                                1f
                                            )
                                        val lx2 =
                                            ((e.x - imageOffset.value.x) / imageRenderSize.value.width).coerceIn(
                                                0f,
                                                1f
                                            )
                                        val ly2 =
                                            ((e.y - imageOffset.value.y) / imageRenderSize.value.height).coerceIn(
                                                0f,
                                                1f
                                            )
                                        elements.value + PdfElement.LineElement(
                                            nextId.value++, lx1, ly1, lx2, ly2,
                                            currentPage.value, color = selectedColor.value
                                        )
                                    }

                                    else -> elements.value
                                }
                            }
                        }
                        dragStart.value = null; dragCur.value = null; isDragging.value = false
                    }
                ) { _, drag ->
                    dragCur.value = dragCur.value?.let { it + drag }
                }
            }

            // ─── MODO IMAGEN ───────────────────────────────────────────────────
            EditorMode.IMAGE -> {
                // `selId` is read once, when the handler starts. With a selection, two-finger pan
                // and zoom move and resize the selected element; without one, a tap selects an
                // image.
                if (selId.value >= 0) {
                    // Rotation and centroid are ignored; only pan and zoom are used.
                    detectTransformGestures { _, pan, zoom, _ ->
                        elements.value.firstOrNull { it.id == selId.value }
                            ?.let { it as? PdfElement.ImageElement }?.let { el ->
                            val i = elements.value.indexOfFirst { it.id == selId.value }
                            // If the selected id belongs to something other than an image, the
                            // safe cast yields null and the gesture changes nothing.
                            elements.value = elements.value.toMutableList().also {
                                // Pan is turned into a ratio change: 50 px on a 1000 px page adds
                                // 0.05. Zoom scales width and height by the same factor, so the
                                // aspect ratio holds until one side hits its 0.05–0.9 limit. For
                                // example, 0.3 × 1.1 gives 0.33.
                                it[i] = el.copy(
                                    xRatio = (el.xRatio + pan.x / imageRenderSize.value.width).coerceIn(
                                        0.05f,
                                        0.95f
                                    ),
                                    yRatio = (el.yRatio + pan.y / imageRenderSize.value.height).coerceIn(
                                        0.05f,
                                        0.95f
                                    ),
                                    wRatio = (el.wRatio * zoom).coerceIn(0.05f, 0.9f),
                                    hRatio = (el.hRatio * zoom).coerceIn(0.05f, 0.9f)
                                )
                            }
                        }
                    }
                } else {
                    // Tap para seleccionar imagen
                    detectTapGestures { offset ->
                        val pg = currentPage.value
                        // This is the same centre-based box test as in selection mode, but text
                        // elements cannot be hit here.
                        val tapImg = elements.value.filterIsInstance<PdfElement.ImageElement>()
                            .filter { it.pageIndex == pg }.findLast { el ->
                                val ex =
                                    imageOffset.value.x + el.xRatio * imageRenderSize.value.width
                                val ey =
                                    imageOffset.value.y + el.yRatio * imageRenderSize.value.height
                                // The half sizes are computed inline here rather than kept in
                                // variables.
                                offset.x >= ex - imageRenderSize.value.width * el.wRatio / 2f &&
                                        offset.x <= ex + imageRenderSize.value.width * el.wRatio / 2f &&
                                        offset.y >= ey - imageRenderSize.value.height * el.hRatio / 2f &&
                                        offset.y <= ey + imageRenderSize.value.height * el.hRatio / 2f
                            }
                        // A tap that misses every image sets -1, so the handler still offers tap
                        // selection and not transform.
                        selId.value = tapImg?.id ?: -1
                    }
                }
            }
        }
    }
}
