package com.talretec.conversor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each of these read/write pairs only gets or sets .value on its MutableState. A read returns the
 * value at the moment of the call.
 */
private fun readPages(v: MutableState<List<Bitmap>>) = v.value
private fun writePages(v: MutableState<List<Bitmap>>, x: List<Bitmap>) { v.value = x }
private fun readCurrentPage(v: MutableState<Int>) = v.value
private fun writeCurrentPage(v: MutableState<Int>, x: Int) { v.value = x }
private fun readTotalPages(v: MutableState<Int>) = v.value
private fun writeTotalPages(v: MutableState<Int>, x: Int) { v.value = x }
private fun readIsLoading(v: MutableState<Boolean>) = v.value
private fun writeIsLoading(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun readImageRenderSize(v: MutableState<IntSize>) = v.value
private fun writeImageRenderSize(v: MutableState<IntSize>, x: IntSize) { v.value = x }
private fun readImageOffset(v: MutableState<Offset>) = v.value
private fun writeImageOffset(v: MutableState<Offset>, x: Offset) { v.value = x }
private fun readNextId(v: MutableState<Int>) = v.value
private fun writeNextId(v: MutableState<Int>, x: Int) { v.value = x }
private fun readMode(v: MutableState<EditorMode>) = v.value
private fun writeMode(v: MutableState<EditorMode>, x: EditorMode) { v.value = x }
private fun readShapeType(v: MutableState<ShapeType>) = v.value
private fun writeShapeType(v: MutableState<ShapeType>, x: ShapeType) { v.value = x }
private fun readElements(v: MutableState<List<PdfElement>>) = v.value
private fun writeElements(v: MutableState<List<PdfElement>>, x: List<PdfElement>) { v.value = x }
private fun readCurrentPath(v: MutableState<List<Offset>>) = v.value
private fun writeCurrentPath(v: MutableState<List<Offset>>, x: List<Offset>) { v.value = x }
private fun readDragStart(v: MutableState<Offset?>) = v.value
private fun writeDragStart(v: MutableState<Offset?>, x: Offset?) { v.value = x }
private fun readDragCur(v: MutableState<Offset?>) = v.value
private fun writeDragCur(v: MutableState<Offset?>, x: Offset?) { v.value = x }
private fun readIsDragging(v: MutableState<Boolean>) = v.value
private fun writeIsDragging(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun readSelId(v: MutableState<Int>) = v.value
private fun writeSelId(v: MutableState<Int>, x: Int) { v.value = x }
private fun readInlineTextState(v: MutableState<InlineTextState>) = v.value
private fun writeInlineTextState(v: MutableState<InlineTextState>, x: InlineTextState) { v.value = x }
private fun readEditingTextId(v: MutableState<Int>) = v.value
private fun writeEditingTextId(v: MutableState<Int>, x: Int) { v.value = x }
private fun readSelectedColor(v: MutableState<Color>) = v.value
private fun writeSelectedColor(v: MutableState<Color>, x: Color) { v.value = x }
private fun readOutputFile(v: MutableState<File?>) = v.value
private fun writeOutputFile(v: MutableState<File?>, x: File?) { v.value = x }
private fun readIsProcessing(v: MutableState<Boolean>) = v.value
private fun writeIsProcessing(v: MutableState<Boolean>, x: Boolean) { v.value = x }
private fun readErrorMsg(v: MutableState<String>) = v.value
private fun writeErrorMsg(v: MutableState<String>, x: String) { v.value = x }
private fun readShowResult(v: MutableState<Boolean>) = v.value
private fun writeShowResult(v: MutableState<Boolean>, x: Boolean) { v.value = x }

// ── Replaces the image element with the given id ─────────────────────────────

private fun updateImage(
    elements  : MutableState<List<PdfElement>>,
    id        : Int,
    transform : (PdfElement.ImageElement) -> PdfElement.ImageElement
) {
    // indexOfFirst gives -1 when no element has this id. getOrNull(-1) is then null, so the
    // function returns without writing. It also returns when the match is not an ImageElement.
    // With duplicate ids, only the first match is used.
    val idx = readElements(elements).indexOfFirst { it.id == id }
    val img = readElements(elements).getOrNull(idx) as? PdfElement.ImageElement ?: return
    // A new list is built and written back instead of editing in place, so the state receives a
    // different list value holding the transformed image.
    val updated = readElements(elements).toMutableList()
    // Only the position found above is replaced. Every other element keeps its place and order.
    updated[idx] = transform(img)
    writeElements(elements, updated)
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
