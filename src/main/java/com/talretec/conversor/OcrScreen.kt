/*
 * Builds the OCR screen: the user picks images from the camera or gallery, chooses a mode, runs
 * recognition, edits the text and saves it in a chosen format. All state lives in remembered
 * holders in OcrScreen and is handed by reference to helper functions that run on Dispatchers.IO.
 * Choosing new images goes through newImages, which clears any previous result, and a background
 * load fills in the thumbnails afterwards. Processing must finish with hasResult set before the
 * edit field and save controls appear.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each label is the chip text shown under MODO, and the entries order is the chip order.
 */
enum class OcrMode(val label: String) { TEXT_ONLY("📝 Texto"), IMAGE_ONLY("🖼 Análisis de imagen"), BOTH("✨ Ambos") }

enum class OcrOutputFormat(val label: String) { TXT("TXT"), PDF_TEXT_ONLY("PDF texto"), PDF_IMAGE_TEXT("PDF con imágenes") }

@Composable
fun OcrScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // selectedUris holds the images to process; thumbnails are only previews, loaded separately
    // from them.
    val selectedUris = remember { mutableStateOf(emptyList<Uri>()) }
    val thumbnails = remember { mutableStateOf(emptyList<Bitmap>()) }
    val ocrMode = remember { mutableStateOf(OcrMode.TEXT_ONLY) }
    val isProcessing = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val editableText = remember { mutableStateOf("") }
    val imageLabels = remember { mutableStateOf(emptyList<String>()) }
    val hasResult = remember { mutableStateOf(false) }
    val outputFormat = remember { mutableStateOf(OcrOutputFormat.TXT) }
    // outputFile is non-null only after a save, and any new selection or processing run sets it
    // back to null.
    val outputFile = remember { mutableStateOf<File?>(null) }
    // Holds the URI handed to the camera, because TakePicture reports only a success flag.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }

    // Resets the result, saved file and error so nothing from the previous selection stays on
    // screen; thumbnails are left for the loaders to replace.
    fun newImages(uris: List<Uri>) {
        selectedUris.value = uris
        hasResult.value = false
        outputFile.value = null
        errorMsg.value = ""
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        // A cancelled capture returns false, so the previous selection stays as it was.
        if (ok && uri != null) {
            newImages(listOf(uri))
            scope.launch(Dispatchers.IO) {
                try {
                    loadCameraThumbnail(context, uri, thumbnails)
                } catch (e: Exception) {
                    // The error is written back on the main thread; the selection itself already
                    // points at the photo.
                    withContext(Dispatchers.Main) { errorMsg.value = "No se pudo leer la foto: ${e.message}" }
                }
            }
        }
    }
    // An empty list means the picker was closed without a choice, so nothing is reset.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            newImages(uris)
            scope.launch(Dispatchers.IO) { loadPickedThumbnails(uris, context, thumbnails) }
        }
    }

    ToolScreenColumn("OCR — TEXTO DE IMÁGENES", onBack) {
        val remaining = PremiumManager.remainingOcr(context)
        // Int.MAX_VALUE hides the counter; any other value is shown.
        if (remaining != Int.MAX_VALUE) Text("Te quedan $remaining OCR gratis hoy", color = textMuted, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                ToolButton("📷 Cámara", backgroundSurface) {
                    // The photo goes to a cache file that the camera app writes through the provider.
                    val uri = FileHelper.getShareUri(context, File(context.cacheDir, "ocr_foto_${System.currentTimeMillis()}.jpg"))
                    // Stored before launch so the result callback can find the file the camera
                    // wrote.
                    cameraUri.value = uri
                    camera.launch(uri)
                }
            }
            Column(Modifier.weight(1f)) { ToolButton("🖼 Galería", backgroundSurface) { gallery.launch("image/*") } }
        }
        if (thumbnails.value.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                thumbnails.value.forEachIndexed { i, t ->
                    Image(t.asImageBitmap(), "Imagen ${i + 1}", Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                }
            }
        }

        ToolLabel("MODO")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OcrMode.entries.forEach { m -> ToolChip(m.label, ocrMode.value == m) { ocrMode.value = m } }
        }
        // Enabled only with at least one image chosen and no run in progress.
        ToolButton("🔍 Procesar", orangeAccent, enabled = selectedUris.value.isNotEmpty() && !isProcessing.value,
            loading = isProcessing.value) {
            // The daily quota is checked on the main thread before any work starts; when it is
            // used up, only the error is shown.
            if (!PremiumManager.canOcr(context)) {
                errorMsg.value = "Alcanzaste el límite diario de OCR. Pasate a Premium para seguir."
            } else {
                // These are set before launching so the button disables and the old output
                // disappears at once. This composable never clears isProcessing; that is left to
                // the job launched below.
                isProcessing.value = true
                errorMsg.value = ""
                hasResult.value = false
                outputFile.value = null
                scope.launch(Dispatchers.IO) {
                    processSelectedImages(selectedUris, context, ocrMode, isProcessing, errorMsg, editableText, imageLabels, hasResult)
                }
            }
        }

        if (hasResult.value) {
            ToolLabel("RESULTADO (editable)")
            // The recognised text can be edited here, and the save reads editableText, so the
            // edited version is what gets written.
            OutlinedTextField(
                value = editableText.value, onValueChange = { editableText.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                    focusedBorderColor = orangeAccent, unfocusedBorderColor = textMuted
                )
            )
            ToolLabel("GUARDAR COMO")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OcrOutputFormat.entries.forEach { f -> ToolChip(f.label, outputFormat.value == f) { outputFormat.value = f } }
            }
            // Saving passes the format and mode chosen at the moment of the tap, along with the
            // image labels and the selected images.
            ToolButton("💾 Guardar", orangeAccent) {
                scope.launch(Dispatchers.IO) {
                    saveOutputAndShowResult(context, editableText, imageLabels, selectedUris, outputFormat, ocrMode, outputFile, errorMsg)
                }
            }
        }
        // The card appears once outputFile holds a file and opens it when tapped.
        outputFile.value?.let { ResultCard("✅ Archivo guardado", it, Modifier) { FileHelper.openFile(context, it) } }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 12.sp)
    }
}
