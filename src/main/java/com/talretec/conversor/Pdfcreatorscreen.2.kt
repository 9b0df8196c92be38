package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Operaciones de imagen
// ---------------------------------------------------------------------------

// Callback del selector de imagenes: carga la imagen elegida en segundo plano
private fun onImagePicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    elements: MutableState<List<CreatorElement>>,
    nextId: MutableState<Int>,
    curPage: MutableState<Int>,
    uri: Uri?
) {
    // A null uri launches nothing and leaves every state unchanged.
    if (uri == null) return
    // Loading runs on Dispatchers.IO so reading the image stays off the main thread;
    // imagePickerWork receives the states to update from there.
    scope.launch(Dispatchers.IO) {
        imagePickerWork(context, uri, elements, nextId, curPage)
    }
}

// Helpers de estado

private var MutableState<Int>.iv: Int
    get() = value
    set(v) { value = v }
private var MutableState<Float>.fv: Float
    get() = value
    set(v) { value = v }
private var MutableState<Offset?>.ov: Offset?
    get() = value
    set(v) { value = v }
private var MutableState<List<Offset>>.plv: List<Offset>
    get() = value
    set(v) { value = v }
private var MutableState<List<List<Offset>>>.pllv: List<List<Offset>>
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.bv: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Color>.cv: Color
    get() = value
    set(v) { value = v }
private var MutableState<CreatorTool>.tv: CreatorTool
    get() = value
    set(v) { value = v }
private var MutableState<List<PdfPage>>.pgv: List<PdfPage>
    get() = value
    set(v) { value = v }
private var MutableState<File?>.fv2: File?
    get() = value
    set(v) { value = v }
private var MutableState<String>.sv: String
    get() = value
    set(v) { value = v }
private var MutableState<InlineTextState?>.itsv: InlineTextState?
    get() = value
    set(v) { value = v }
private var MutableState<List<CreatorElement>>.elv: List<CreatorElement>
    get() = value
    set(v) { value = v }

// ---------------------------------------------------------------------------
// Helpers de coordenadas (pantalla ↔ pagina)
// ---------------------------------------------------------------------------

private fun Float.toRatioX(canvasW: Float): Float =
    if (canvasW > 0f) this / canvasW else 0f

/**
 * Ratios divide by the canvas size. A zero or negative size gives 0 instead of Infinity or NaN.
 * Example: y 300 on a 600 tall canvas gives 0.5.
 */
private fun Float.toRatioY(canvasH: Float): Float =
    if (canvasH > 0f) this / canvasH else 0f

/**
 * This inverts toRatioX only for a positive canvas width. Example: 0.5 on a 600 wide canvas gives
 * 300.
 */
private fun Float.toScreenX(canvasW: Float): Float = this * canvasW

private fun Float.toScreenY(canvasH: Float): Float = this * canvasH
