/*
 * Shows the pages of a PDF as bitmaps and lets the user lay text, rectangles, circles, lines,
 * freehand strokes, pictures and white erase boxes over them, then writes those marks into a new
 * PDF with iText. Every mark lives in one list state of PdfElement whose positions are ratios of
 * the page size, so the same numbers drive the on-screen Canvas (scaled by the shown image size)
 * and the PDF drawing (scaled by the page size in points). Pointer handlers, image picking and
 * text commits add to or replace entries in that list and take new ids from a shared counter
 * state. savePdf reads the list on an IO coroutine and reports back on the main thread. Page
 * bitmaps are loaded once, when the screen first composes, from a path read out of ViewerState.
 */
package com.talretec.conversor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.DeviceRgb
import com.itextpdf.kernel.font.PdfFontFactory
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.pdf.canvas.PdfCanvas
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Replaces the image element with the given id ─────────────────────────────

private fun updateImage(
    elements  : MutableState<List<PdfElement>>,
    id        : Int,
    transform : (PdfElement.ImageElement) -> PdfElement.ImageElement
) {
    // indexOfFirst gives -1 when no element has this id. getOrNull(-1) is then null, so the
    // function returns without writing. It also returns when the match is not an ImageElement.
    // With duplicate ids, only the first match is used.
    val idx = elements.value.indexOfFirst { it.id == id }
    val img = elements.value.getOrNull(idx) as? PdfElement.ImageElement ?: return
    // A new list is built and written back instead of editing in place, so the state receives a
    // different list value holding the transformed image.
    val updated = elements.value.toMutableList()
    // Only the position found above is replaced. Every other element keeps its place and order.
    updated[idx] = transform(img)
    elements.value = updated
}

// ── Handles picked image ─────────────────────────────────────────────────────

private fun onImagePicked(
    scope            : CoroutineScope,
    context          : Context,
    elements         : MutableState<List<PdfElement>>,
    nextId           : MutableState<Int>,
    currentPage      : MutableState<Int>,
    selId            : MutableState<Int>,
    uri              : Uri?
) {
    // A null uri launches nothing and leaves every state unchanged.
    uri ?: return
    // The image is loaded on Dispatchers.IO, not the caller's thread. The state holders themselves
    // are passed rather than their current values, so the load works with whatever they hold when
    // it runs.
    scope.launch(Dispatchers.IO) {
        loadPickedImage(context, uri, elements, nextId, currentPage, selId)
    }
}

// Draws the edited elements onto a copy of the PDF in the background and reports the
// result (or the error) back on the main thread.
private fun savePdf(
    scope: CoroutineScope,
    isProcessing: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    context: Context,
    inputFile: File,
    elements: MutableState<List<PdfElement>>,
    outputFile: MutableState<File?>,
    showResult: MutableState<Boolean>
) {
    // The flag is set on the calling thread before the coroutine starts, so the Save button, which
    // is enabled only while this flag is false, turns off at once and a second tap cannot start
    // another save.
    isProcessing.value = true
    // Clearing the message first removes an earlier error from under the page while this save
    // runs.
    errorMsg.value = ""
    scope.launch(Dispatchers.IO) {
        try {
            // The edits go to a separate file from FileHelper. inputFile is opened only through
            // PdfReader, so the PDF being edited is not written to.
            val out = FileHelper.createOutputFile(context, "editado", "pdf")
            // A document opened with both a reader and a writer keeps the existing pages and
            // content in the output, so everything drawn below is added on top of them.
            val doc = PdfDocument(PdfReader(inputFile), PdfWriter(out))
            // The six standard fonts are created once per save and shared by all text elements,
            // rather than created again for each one.
            val fR  = PdfFontFactory.createFont("Helvetica")
            val fB  = PdfFontFactory.createFont("Helvetica-Bold")
            val fI  = PdfFontFactory.createFont("Helvetica-Oblique")
            val fBI = PdfFontFactory.createFont("Helvetica-BoldOblique")
            val fSe = PdfFontFactory.createFont("Times-Roman")
            val fMo = PdfFontFactory.createFont("Courier")

            // Elements are drawn in list order, so a later element on the same page paints over an
            // earlier one.
            for (el in elements.value) {
                // pageIndex is zero-based and iText pages are one-based. Out-of-range indexes are
                // clamped to the first or last page. A document with no pages makes coerceIn
                // throw, which the catch below reports.
                val pi = (el.pageIndex + 1).coerceIn(1, doc.numberOfPages)
                val pg = doc.getPage(pi)
                val pw = pg.pageSize.width; val ph = pg.pageSize.height
                // A new content stream after the existing ones draws every element on top of the
                // page's current content.
                val cv = PdfCanvas(pg.newContentStreamAfter(), pg.resources, doc)

                // PDF coordinates start at the bottom-left corner, so y ratios are flipped.
                when (el) {
                    is PdfElement.TextElement -> {
                        // Serif and monospace win over bold and italic, so those styles only
                        // change the Helvetica faces.
                        val f = when {
                            el.font == PdfFont.SERIF     -> fSe
                            el.font == PdfFont.MONOSPACE -> fMo
                            el.bold && el.italic         -> fBI
                            el.bold                      -> fB
                            el.italic                    -> fI
                            else                         -> fR
                        }
                        // moveText sets the start of the baseline. For example, pw=600 and
                        // xRatio=0.5 give x=300, and ph=800 and yRatio=0.25 give y=800-200=600.
                        cv.saveState().beginText()
                            .setFontAndSize(f, el.fontSize)
                            .setFillColor(el.color.toDeviceRgb())
                            .moveText((el.xRatio * pw).toDouble(), (ph - el.yRatio * ph).toDouble())
                            .showText(el.text)
                            .endText().restoreState()
                    }

                    is PdfElement.RectElement -> {
                        val x = (el.xRatio * pw).toDouble()
                        // The rectangle's bottom edge is the flipped top minus the height, e.g.
                        // ph=800, yRatio=0.25, hRatio=0.1 gives 800-200-80=520.
                        val y = (ph - el.yRatio * ph - el.hRatio * ph).toDouble()
                        val w = (el.wRatio * pw).toDouble()
                        val h = (el.hRatio * ph).toDouble()
                        // Outlines use a fixed 1.5-point line. A filled rectangle uses the same
                        // colour for fill and stroke, so its border does not show as a separate
                        // edge.
                        cv.saveState().setStrokeColor(el.color.toDeviceRgb()).setLineWidth(1.5f)
                        if (el.filled) cv.setFillColor(el.color.toDeviceRgb()).rectangle(x, y, w, h).fillStroke()
                        else cv.rectangle(x, y, w, h).stroke()
                        cv.restoreState()
                    }

                    is PdfElement.CircleElement -> {
                        // The centre is the ratio point itself, with y flipped: ph=800 and
                        // yRatio=0.5 give cy=400.
                        val cx = (el.xRatio * pw).toDouble()
                        val cy = (ph - el.yRatio * ph).toDouble()
                        // The radius is scaled by page width only, so the circle stays round on
                        // non-square pages.
                        val r  = (el.rRatio * pw).toDouble()
                        cv.saveState()
                            .setStrokeColor(el.color.toDeviceRgb())
                            .setLineWidth(1.5f)
                            .circle(cx, cy, r).stroke()
                            .restoreState()
                    }

                    is PdfElement.LineElement -> {
                        // strokePx is used as pixels on screen and is halved here into points, so
                        // strokePx=6 gives a 3-point line.
                        cv.saveState()
                            .setStrokeColor(el.color.toDeviceRgb())
                            .setLineWidth(el.strokePx / 2f)
                            .moveTo((el.x1Ratio*pw).toDouble(), (ph - el.y1Ratio*ph).toDouble())
                            .lineTo((el.x2Ratio*pw).toDouble(), (ph - el.y2Ratio*ph).toDouble())
                            .stroke().restoreState()
                    }

                    is PdfElement.DrawElement -> {
                        // A drawing with no strokes opens no graphics state at all.
                        if (el.xRatios.isNotEmpty()) {
                            cv.saveState().setStrokeColor(el.color.toDeviceRgb()).setLineWidth(el.strokePx / 2f)
                            // Each entry of xRatios is one stroke, paired by index with yRatios. A
                            // stroke with no matching y list, or with fewer than two points, is
                            // skipped.
                            el.xRatios.forEachIndexed { i, xs ->
                                val ys = el.yRatios.getOrNull(i) ?: return@forEachIndexed
                                if (xs.size < 2) return@forEachIndexed
                                // Each stroke is stroked as its own subpath right after it is
                                // built, so separate strokes are never joined by a line.
                                cv.moveTo((xs[0] * pw).toDouble(), (ph - ys[0] * ph).toDouble())
                                for (j in 1 until xs.size) {
                                    cv.lineTo((xs[j] * pw).toDouble(), (ph - ys[j] * ph).toDouble())
                                }
                                cv.stroke()
                            }
                            cv.restoreState()
                        }
                    }

                    is PdfElement.ImageElement -> {
                        // cx and cy are the image centre in PDF space, with y flipped like the
                        // other shapes. The width scales by page width and the height by page
                        // height.
                        val cx = el.xRatio * pw
                        val cy = ph - el.yRatio * ph
                        val iw = el.wRatio * pw
                        val ih = el.hRatio * ph
                        // rotation is held in degrees, as on the screen Canvas, and is turned into
                        // radians for the matrix terms.
                        val rotRad = Math.toRadians(el.rotation.toDouble())
                        val cosA = cos(rotRad).toFloat()
                        val sinA = sin(rotRad).toFloat()

                        // The bitmap is encoded again on every save, and each image element
                        // becomes its own XObject, even when two elements share one bitmap.
                        val bos = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument has no effect and transparency
                        // is kept.
                        el.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                        val imgData = ImageDataFactory.create(bos.toByteArray())
                        val pdfImg  = PdfImageXObject(imgData)
                        // The image's corner sits at the centre minus half the size, e.g. cx=300
                        // and iw=200 give ox=200, clamped to 0 so it never starts off the left or
                        // bottom edge.
                        val ox = (cx - iw / 2f).coerceAtLeast(0f)
                        // For y, ph=800, yRatio=0.5 and hRatio=0.25 give cy=400 and ih=200, so
                        // oy=300 is the image's bottom edge.
                        val oy = (cy - ih / 2f).coerceAtLeast(0f)

                        cv.saveState()
                        // This matrix scales the unit image square to iw by ih and rotates it by
                        // el.rotation degrees about (ox, oy), the corner, not the centre.
                        cv.addXObjectWithTransformationMatrix(pdfImg,
                            iw * cosA, iw * sinA,
                            -ih * sinA, ih * cosA,
                            ox, oy)
                        cv.restoreState()
                    }

                    is PdfElement.EraseElement -> {
                        // Erasing paints a white box over the area.
                        val x = (el.xRatio * pw).toDouble()
                        // This uses the same bottom-edge flip as rectangles. Fill and stroke are
                        // both white, so the box has no coloured outline.
                        val y = (ph - el.yRatio * ph - el.hRatio * ph).toDouble()
                        val w = (el.wRatio * pw).toDouble()
                        val h = (el.hRatio * ph).toDouble()
                        cv.saveState()
                            .setFillColor(DeviceRgb(1f, 1f, 1f))
                            .setStrokeColor(DeviceRgb(1f, 1f, 1f))
                            .rectangle(x, y, w, h).fillStroke()
                            .restoreState()
                    }
                }
            }
            // Closing the document writes the output; it must finish before the file is published.
            doc.close()
            // Success handling runs on the main thread because it writes Compose state holders
            // such as outputFile and showResult.
            withContext(Dispatchers.Main) {
                savePdfOnSuccess(out, context, scope, outputFile, isProcessing, showResult)
            }
        } catch (e: Exception) {
            // Any Exception from creating the file, reading the PDF, drawing or closing ends up
            // here. The handler gets errorMsg and isProcessing to report the failure.
            withContext(Dispatchers.Main) {
                savePdfFailure(e, errorMsg, isProcessing)
            }
        }
    }
}

/**
 * Alpha is dropped; DeviceRgb takes the 0..1 float channels directly.
 */
private fun Color.toDeviceRgb() = DeviceRgb(red, green, blue)

// ══════════════════════════════════════════════════════════════════
// EDITOR DE PDF
// ══════════════════════════════════════════════════════════════════

@Composable
fun PdfEditorScreen(onBack: () -> Unit) {
    val ctx   = LocalContext.current
    val scope = rememberCoroutineScope()
    // density turns a text's font size from sp into pixels when its on-screen position is
    // computed.
    val density = LocalDensity.current
    // The PDF to edit is handed over through ViewerState before navigating here.
    val path = remember { ViewerState.editorPath }
    // Both the path and the file are remembered once, so a later change in ViewerState does not
    // switch documents while this screen stays composed.
    val inputFile = remember { File(path) }
    val pages           = remember { mutableStateOf(emptyList<Bitmap>()) }
    val currentPage     = remember { mutableStateOf(0) }
    val totalPages      = remember { mutableStateOf(0) }
    val isLoading       = remember { mutableStateOf(true) }
    // The size and position of the shown page image within the page box. Every ratio-to-pixel
    // conversion on screen uses these two values.
    val imageRenderSize = remember { mutableStateOf(IntSize.Zero) }
    val imageOffset     = remember { mutableStateOf(Offset.Zero) }
    // New elements take their ids from this counter. commitText reads the value and then
    // increments it.
    val nextId          = remember { mutableStateOf(1) }
    val mode            = remember { mutableStateOf(EditorMode.SELECT) }
    val shapeType       = remember { mutableStateOf(ShapeType.RECT) }
    val elements        = remember { mutableStateOf(emptyList<PdfElement>()) }
    // Points of the freehand stroke in progress, in pixels of the page box, drawn directly as a
    // preview without ratio conversion.
    val currentPath     = remember { mutableStateOf(emptyList<Offset>()) }
    // Start, current point and flag of a rubber-band drag, drawn as an orange outline while
    // isDragging is true.
    val dragStart       = remember { mutableStateOf<Offset?>(null) }
    val dragCur         = remember { mutableStateOf<Offset?>(null) }
    val isDragging      = remember { mutableStateOf(false) }
    // -1 means no element is selected. Undo and the image rotate button both read this value.
    val selId           = remember { mutableStateOf(-1) }
    val inlineTextState = remember { mutableStateOf<InlineTextState?>(null) }
    // -1 means the inline field will create a new text. Any other value is the id of the
    // TextElement being edited.
    val editingTextId   = remember { mutableStateOf(-1) }
    val selectedColor   = remember { mutableStateOf(Color.Black) }
    val outputFile      = remember { mutableStateOf<File?>(null) }
    val isProcessing    = remember { mutableStateOf(false) }
    val errorMsg        = remember { mutableStateOf("") }
    val showResult      = remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once when the screen enters composition. A blank path stops loading
    // with a message, so the page area shows that message instead of a page.
    LaunchedEffect(Unit) {
        if (path.isBlank()) {
            errorMsg.value = "No hay ningún PDF para editar"
            isLoading.value = false
        } else withContext(Dispatchers.IO) {
            // PdfPageLoader gets the state holders themselves and fills pages, totalPages,
            // isLoading and errorMsg from the IO thread.
            PdfPageLoader(inputFile, totalPages, pages, isLoading, errorMsg).load()
        }
    }

    // GetContent returns the picked content uri, or null when the user cancels. onImagePicked
    // ignores the null case.
    val imgPick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, ctx, elements, nextId, currentPage, selId, uri)
    }

    // The format toolbar and the inline field are shown only while inlineTextState is non-null, so
    // clearing it hides both. Resetting the id makes the next field a new text.
    val closeText: () -> Unit = {
        inlineTextState.value = null
        editingTextId.value = -1
    }
    // Places the typed text: it replaces the text being edited, or becomes a new element.
    val commitText: () -> Unit = {
        val st = inlineTextState.value
        val editId = editingTextId.value
        if (st != null && st.text.isNotBlank()) {
            // Text that is blank or only whitespace changes nothing, but the field still closes
            // below. An edit replaces only a TextElement with that id and keeps its id, page and
            // list position.
            if (editId >= 0) elements.value = elements.value.map {
                if (it.id == editId && it is PdfElement.TextElement) it.copy(
                    text = st.text, xRatio = st.xRatio, yRatio = st.yRatio, color = st.color, fontSize = st.fontSize,
                    bold = st.bold, italic = st.italic, underline = st.underline, font = st.font, align = st.align,
                    bgColor = st.bgColor
                ) else it
            } else {
                // A new text gets the next id and the current page and is appended at the end, so
                // Undo removes it first unless another element is added after it.
                val id = nextId.value
                nextId.value = id + 1
                elements.value = elements.value + PdfElement.TextElement(
                    id, st.text, st.xRatio, st.yRatio, currentPage.value, st.color, st.fontSize,
                    st.bold, st.italic, st.underline, st.font, st.align, st.bgColor
                )
            }
        }
        closeText()
    }

    // Top to bottom: header, mode buttons, mode options, the optional text toolbar, the page area
    // taking the free height, page navigation, errors, the save result and the action buttons.
    Column(Modifier.fillMaxSize().background(backgroundPrimary).statusBarsPadding().navigationBarsPadding()) {
        StandardScreenHeader(title = "Editor PDF", onBack = onBack, compact = true)

        // Modos
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Switching modes drops any open text field without committing it and clears the
            // selection.
            EditorMode.entries.forEach { m ->
                FmtBtn("${m.icon} ${m.label}", mode.value == m) {
                    mode.value = m; closeText(); selId.value = -1
                }
            }
        }
        // Opciones del modo
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // The shape picker appears only in SHAPE mode. The chosen shape is passed to the
            // pointer handler through shapeType.
            if (mode.value == EditorMode.SHAPE) ShapeType.entries.forEach { t ->
                FmtBtn("${t.icon} ${t.label}", shapeType.value == t) { shapeType.value = t }
            }
            // IMAGE mode shows the add and rotate buttons. Colour swatches appear only in the
            // modes other than IMAGE, ERASE and SELECT, and the chosen swatch gets a thicker ring.
            if (mode.value == EditorMode.IMAGE) {
                FmtBtn("➕ Agregar imagen", false) { imgPick.launch("image/*") }
                // Rotate appears only when the selected id belongs to an image element.
                if (elements.value.any { it.id == selId.value && it is PdfElement.ImageElement })
                    FmtBtn("⟳ Girar", false) {
                        // Each tap adds 90 degrees, wrapping with % 360, so 270 becomes 0.
                        updateImage(elements, selId.value) { it.copy(rotation = (it.rotation + 90f) % 360f) }
                    }
            } else if (mode.value != EditorMode.ERASE && mode.value != EditorMode.SELECT) listOf(
                Color.Black, Color.Red, Color.Blue, Color(0xFF4CAF50), Color(0xFFFF6B00), Color(0xFF9C27B0)
            ).forEach { c ->
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(c)
                        .border(if (selectedColor.value == c) 2.5.dp else 0.5.dp, orangeAccent, CircleShape)
                        .clickable { selectedColor.value = c }
                )
            }
        }
        // Every toolbar change replaces the whole inline state through onChange. Confirm and
        // cancel share the same callbacks as the inline field.
        inlineTextState.value?.let { st ->
            TextFormatToolbar(st, onChange = { inlineTextState.value = it }, onConfirm = commitText, onCancel = closeText)
        }

        // Página
        val page = pages.value.getOrNull(currentPage.value)
        // The first pointerInput is keyed on the mode and the selection, so its gesture handling
        // restarts with the current values when either changes.
        Box(
            Modifier.weight(1f).fillMaxWidth().background(Color(0xFF12122A)).testTag("pagina")
                .pointerInput(mode.value, selId.value, PdfEditorPointerInputHandler(
                    mode, elements, currentPage, imageOffset, imageRenderSize, selId, editingTextId, inlineTextState,
                    selectedColor, currentPath, nextId, dragStart, dragCur, isDragging, shapeType
                ))
                .then(
                    // Only a selection drag moves text; in other modes the drag draws instead.
                    if (mode.value == EditorMode.SELECT) Modifier.pointerInput(selId.value) {
                        // Keyed on selId, this drag loop restarts whenever the selection changes.
                        with(PdfEditorDragHandler(imageRenderSize, elements, selId)) { handleDrag() }
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // The spinner shows until loading ends. After that, a missing page, from an empty page
            // list or a failed load, shows errorMsg in the page area.
            when {
                isLoading.value -> CircularProgressIndicator(color = orangeAccent)
                page == null -> Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 13.sp)
                else -> {
                    // aspectRatio keeps the page's proportions, and the box centres the image, so
                    // its offset inside the box is usually not zero.
                    Image(
                        page.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit,
                        modifier = Modifier.aspectRatio(page.width.toFloat() / page.height)
                            .onGloballyPositioned {
                                // These are recorded after layout. Until then both are zero, so
                                // the overlays collapse to the box origin.
                                imageRenderSize.value = it.size
                                imageOffset.value = it.positionInParent()
                            }
                    )
                    val sz = imageRenderSize.value
                    val off = imageOffset.value
                    val pg = currentPage.value
                    Canvas(Modifier.matchParentSize()) {
                        // at maps ratios to box pixels. With off=(20,0), a 400x600 image and
                        // ratios (0.5,0.25), the point is (220,150). box scales a size and adds no
                        // offset.
                        fun at(x: Float, y: Float) = Offset(off.x + x * sz.width, off.y + y * sz.height)
                        fun box(w: Float, h: Float) = Size(w * sz.width, h * sz.height)
                        // Only the current page's elements are drawn here. Text elements are
                        // skipped and drawn below as Text composables instead.
                        elements.value.filter { it.pageIndex == pg }.forEach { el ->
                            when (el) {
                                is PdfElement.RectElement -> drawRect(el.color, at(el.xRatio, el.yRatio),
                                    box(el.wRatio, el.hRatio), style = if (el.filled) Fill else Stroke(3f))
                                is PdfElement.EraseElement -> drawRect(Color.White, at(el.xRatio, el.yRatio),
                                    box(el.wRatio, el.hRatio))
                                is PdfElement.CircleElement -> drawCircle(el.color, el.rRatio * sz.width,
                                    at(el.xRatio, el.yRatio), style = Stroke(3f))
                                is PdfElement.LineElement -> drawLine(el.color, at(el.x1Ratio, el.y1Ratio),
                                    at(el.x2Ratio, el.y2Ratio), el.strokePx)
                                is PdfElement.DrawElement -> el.xRatios.forEachIndexed { i, xs ->
                                    val ys = el.yRatios.getOrNull(i) ?: return@forEachIndexed
                                    // Each stroke becomes its own Path. Its first point starts the
                                    // path and every later point extends it.
                                    val p = Path()
                                    xs.forEachIndexed { j, x -> at(x, ys[j]).let { if (j == 0) p.moveTo(it.x, it.y) else p.lineTo(it.x, it.y) } }
                                    drawPath(p, el.color, style = Stroke(el.strokePx, cap = StrokeCap.Round))
                                }
                                is PdfElement.ImageElement -> {
                                    // On screen the image is centred on its ratio point and
                                    // rotated about that centre. The selection outline is drawn
                                    // inside the rotation, so it turns with the image.
                                    val s = box(el.wRatio, el.hRatio)
                                    val c = at(el.xRatio, el.yRatio)
                                    val tl = Offset(c.x - s.width / 2f, c.y - s.height / 2f)
                                    rotate(el.rotation, c) {
                                        drawImage(el.bitmap.asImageBitmap(), dstOffset = IntOffset(tl.x.toInt(), tl.y.toInt()),
                                            dstSize = IntSize(s.width.toInt(), s.height.toInt()))
                                        if (el.id == selId.value) drawRect(orangeAccent, tl, s, style = Stroke(3f))
                                    }
                                }
                                is PdfElement.TextElement -> {}
                            }
                        }
                        // The preview needs at least two points, so a single touch draws nothing.
                        val path = currentPath.value
                        if (path.size > 1) drawPath(Path().apply {
                            moveTo(path[0].x, path[0].y); path.drop(1).forEach { lineTo(it.x, it.y) }
                        }, selectedColor.value, style = Stroke(3f))
                        // min and abs normalise the corners, so a drag in any direction draws the
                        // same box.
                        val s = dragStart.value; val e = dragCur.value
                        if (isDragging.value && s != null && e != null) drawRect(
                            orangeAccent, Offset(minOf(s.x, e.x), minOf(s.y, e.y)),
                            Size(abs(e.x - s.x), abs(e.y - s.y)), style = Stroke(2f)
                        )
                    }
                    // Texts are anchored at their baseline, as in the saved PDF.
                    elements.value.filterIsInstance<PdfElement.TextElement>().filter { it.pageIndex == pg }.forEach { el ->
                        Text(
                            el.text, color = el.color, fontSize = el.fontSize.sp, fontFamily = el.font.family,
                            fontWeight = if (el.bold) FontWeight.Bold else FontWeight.Normal,
                            fontStyle = if (el.italic) FontStyle.Italic else FontStyle.Normal,
                            textDecoration = if (el.underline) TextDecoration.Underline else null,
                            modifier = Modifier.align(Alignment.TopStart).offset {
                                // The baseline is moved up by the font size in pixels. For
                                // example, 16sp at density 2 with font scale 1 lifts the text 32
                                // pixels. Only the selected text gets a visible orange border.
                                IntOffset((off.x + el.xRatio * sz.width).toInt(),
                                    (off.y + el.yRatio * sz.height - with(density) { el.fontSize.sp.toPx() }).toInt())
                            }.background(el.bgColor)
                                .border(if (el.id == selId.value) 1.dp else 0.dp,
                                    if (el.id == selId.value) orangeAccent else Color.Transparent)
                        )
                    }
                    // The field's box starts at the image's left edge, at the text's y ratio, and
                    // is as wide as the image. The image size is passed in pixels.
                    inlineTextState.value?.let { st ->
                        Box(Modifier.align(Alignment.TopStart)
                            .offset { IntOffset(off.x.toInt(), (off.y + st.yRatio * sz.height).toInt()) }
                            .width(with(density) { sz.width.toDp() })) {
                            InlineTextField(st, sz.width.toFloat(), sz.height.toFloat(),
                                onChange = { inlineTextState.value = it },
                                onConfirm = commitText, onDismiss = closeText)
                        }
                    }
                }
            }
        }

        // ← n / total →
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The two guards keep the index within 0 until totalPages, so the arrows never move
            // past the first or last page.
            FmtBtn("←", false) { if (currentPage.value > 0) currentPage.value = currentPage.value - 1 }
            // The page number is shown one-based, so index 0 reads as 1.
            Text("${currentPage.value + 1} / ${totalPages.value}", color = textPrimary, fontSize = 12.sp)
            FmtBtn("→", false) {
                if (currentPage.value < totalPages.value - 1) currentPage.value = currentPage.value + 1
            }
        }

        // The error shows here only when a page is displayed. Without a page, the page area itself
        // shows it.
        if (page != null && errorMsg.value.isNotEmpty())
            Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 16.dp))
        val out = outputFile.value
        // The result row needs both the flag and a file. Its buttons work on the last saved file.
        if (showResult.value && out != null) Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF0F3320)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text("✅ PDF guardado", fontSize = 13.sp, color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
                Text(out.name, fontSize = 9.sp, color = textMuted, maxLines = 1)
            }
            FmtBtn("Abrir", false) { FileHelper.openFile(ctx, out) }
            FmtBtn("🔗 Compartir", false) {
                // The PDF is shared through a uri from FileHelper, with a read grant so the
                // receiving app can open it.
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, FileHelper.getShareUri(ctx, out))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(Intent.createChooser(intent, "Compartir"))
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Undo clears a selection first; otherwise it removes the last element added.
            Button(
                onClick = {
                    if (selId.value >= 0) selId.value = -1
                    else elements.value = elements.value.dropLast(1)
                },
                modifier = Modifier.weight(1f).height(48.dp), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = backgroundSurface)
            ) { with(PdfEditorUndoLabel(selId, elements)) { Label() } }
            // Save is enabled only when no save is running and at least one element exists. The
            // label helper reads the same two states.
            Button(
                onClick = { savePdf(scope, isProcessing, errorMsg, ctx, inputFile, elements, outputFile, showResult) },
                enabled = !isProcessing.value && elements.value.isNotEmpty(),
                modifier = Modifier.weight(2f).height(48.dp), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = orangeAccent, disabledContainerColor = backgroundSurface)
            ) { with(PdfEditorSaveLabel(isProcessing, elements)) { Label() } }
        }
    }
}
