/*
 * Builds the watermark tool. The user picks a PDF, chooses pages, a text or image mark, its look
 * and its position, can preview one page, and then writes a watermarked copy. All settings live in
 * remembered state holders that the pickers, preview() and apply() read and write. The heavy work
 * runs on Dispatchers.IO, and results come back through withContext(Dispatchers.Main) or through
 * holders passed to helper functions. Loading a PDF fills tempInputFile and totalPages, which the
 * page chips and the preview depend on, while apply() works from selectedUri. The image type, the
 * positions and the preview are gated by premiumOnly, and every apply is first checked against the
 * daily conversion limit.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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

@Composable
fun WatermarkScreen(onBack: () -> Unit, onPremiumClick: () -> Unit) {
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves composition, so a pending
    // load, image decode or preview stops with it.
    val scope = rememberCoroutineScope()
    // Image, position and preview are the premium part ("Marca de agua avanzada").
    val isPremium = PremiumManager.isPremiumCached(context)

    // Defaults are a text mark "CONFIDENCIAL" at 15% opacity, 48 pt, gray and diagonal, or an
    // image at 0.30 scale.
    val wmType = remember { mutableStateOf(WatermarkType.TEXT) }
    val wmText = remember { mutableStateOf("CONFIDENCIAL") }
    val wmImageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val wmOpacity = remember { mutableStateOf(0.15f) }
    val wmFontSize = remember { mutableStateOf(48f) }
    val wmPosition = remember { mutableStateOf(WatermarkPosition.DIAGONAL) }
    val wmColor = remember { mutableStateOf(WatermarkColor.GRAY) }
    val wmImageScale = remember { mutableStateOf(0.30f) }
    // Holds 1-based page numbers and stays empty until a PDF has been loaded.
    val selectedPages = remember { mutableStateOf(emptySet<Int>()) }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    // This is the File that the preview watermarks; it is set by loadPdfPageCount, and each change
    // re-selects every page.
    val tempInputFile = remember { mutableStateOf<File?>(null) }
    val totalPages = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(false) }
    val outputFile = remember { mutableStateOf<File?>(null) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoadingPreview = remember { mutableStateOf(false) }

    // Each newly loaded PDF starts with all of its pages selected.
    LaunchedEffect(tempInputFile.value) { selectedPages.value = (1..totalPages.value).toSet() }

    // A cancelled pick delivers null and changes nothing. A new PDF clears the previous result,
    // error and preview before its pages are counted off the main thread.
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedUri.value = uri
            outputFile.value = null
            errorMsg.value = null
            previewBitmap.value = null
            scope.launch(Dispatchers.IO) { loadPdfPageCount(context, uri, tempInputFile, totalPages) }
        }
    }
    // A failed decode puts the exception's message in errorMsg; an exception without a message
    // leaves errorMsg null, so no error text is shown.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            try {
                loadPickedImage(context, uri, wmImageBitmap)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { errorMsg.value = e.message }
            }
        }
    }
    // Runs the action for premium users and otherwise opens Premium instead. The action is
    // dropped, not deferred.
    val premiumOnly: (() -> Unit) -> Unit = { action -> if (isPremium) action() else onPremiumClick() }

    // The preview watermarks the first selected page into a cache copy and renders that page.
    fun preview() {
        // Does nothing until a file is loaded; the preview button is disabled in that case anyway.
        val src = tempInputFile.value ?: return
        // Uses the lowest selected page, or page 1 when none is selected. For example, the
        // selection {4, 2, 9} previews page 2, and the config marks only that page.
        val page = selectedPages.value.minOrNull() ?: 1
        // The text is uppercased, and a blank text becomes a single space, so "  " is sent as " ".
        val config = WatermarkConfig(
            wmType.value, wmText.value.uppercase().ifBlank { " " }, wmImageBitmap.value, wmOpacity.value,
            wmFontSize.value, wmPosition.value, wmColor.value, wmImageScale.value, setOf(page)
        )
        // Set before launching. The preview button stays disabled while this is true, so a second
        // tap cannot start another preview.
        isLoadingPreview.value = true
        scope.launch(Dispatchers.IO) {
            try {
                // The timestamp gives every preview a fresh cache file, which is deleted once the
                // page is rendered.
                val out = File(context.cacheDir, "wm_preview_${System.currentTimeMillis()}.pdf")
                WatermarkManager.applyToFile(src, out, config)
                val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(pfd)
                // PdfRenderer counts pages from 0, so page 1 opens index 0.
                val p = renderer.openPage(page - 1)
                // PdfRenderer reports the page size in points, so the bitmap has one pixel per
                // point.
                val bmp = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888)
                // The renderer draws only the page content onto the bitmap, so it is filled white
                // first; otherwise unpainted areas would stay transparent.
                bmp.eraseColor(android.graphics.Color.WHITE)
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The page is closed before its renderer, as PdfRenderer requires. The bitmap no
                // longer needs the file, so the cache copy is removed.
                p.close(); renderer.close(); pfd.close(); out.delete()
                // The bitmap and the loading flag are handed back on the main thread, where
                // Compose state is updated.
                withContext(Dispatchers.Main) { applyPreview(bmp, previewBitmap, isLoadingPreview) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { applyPreviewError(e, isLoadingPreview, errorMsg) }
            }
        }
    }

    fun apply() {
        // Watermarking counts as a conversion, so the free daily limit sends the user to Premium.
        if (!PremiumManager.canConvert(context)) { onPremiumClick(); return }
        // The previous result card and error disappear while this run works.
        isLoading.value = true
        errorMsg.value = null
        outputFile.value = null
        scope.launch(Dispatchers.IO) {
            // The holders themselves are passed, not their values, so the helper reads the current
            // settings and reports back through them. The screen's scope goes along too.
            applyWatermarkAndShow(
                context, wmType, wmText, wmImageBitmap, wmOpacity, wmFontSize, wmPosition, wmColor,
                wmImageScale, selectedPages, selectedUri, scope, isLoading, outputFile, errorMsg
            )
        }
    }

    ToolScreenColumn("MARCA DE AGUA", onBack) {
        // Once a file is chosen, the button shows the last path segment of its Uri.
        ToolButton(if (selectedUri.value == null) "📄 Elegir PDF" else "📄 ${selectedUri.value?.lastPathSegment}", backgroundSurface) {
            pdfPicker.launch("application/pdf")
        }
        // Page chips appear only after the page count is known. Each chip toggles its page in or
        // out of the set; for example, tapping 3 in {1, 2, 3} leaves {1, 2}.
        if (totalPages.value > 0) {
            ToolLabel("PÁGINAS (${selectedPages.value.size} de ${totalPages.value})")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..totalPages.value).forEach { p ->
                    ToolChip("$p", p in selectedPages.value) {
                        selectedPages.value = if (p in selectedPages.value) selectedPages.value - p else selectedPages.value + p
                    }
                }
            }
        }

        ToolLabel("TIPO")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToolChip("🔤 Texto", wmType.value == WatermarkType.TEXT) { wmType.value = WatermarkType.TEXT }
            // The lock is only part of the label. For free users the tap opens Premium, and the
            // type stays TEXT.
            ToolChip(if (isPremium) "🖼 Imagen" else "🖼 Imagen 🔒", wmType.value == WatermarkType.IMAGE) {
                premiumOnly { wmType.value = WatermarkType.IMAGE }
            }
        }
        // The text controls and the image controls replace each other, but switching type keeps
        // the other type's settings in their holders.
        if (wmType.value == WatermarkType.TEXT) {
            ToolTextField(wmText.value, "Texto") { wmText.value = it }
            ToolLabel("COLOR")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip is shown per WatermarkColor entry, in declaration order.
                WatermarkColor.entries.forEach { c ->
                    ToolChip(c.label, wmColor.value == c) { wmColor.value = c }
                }
            }
            ToolLabel("TAMAÑO: ${wmFontSize.value.toInt()} pt")
            // Font size runs from 12 to 120 pt, and the label truncates, so 47.9 shows as 47.
            ToolSlider(wmFontSize.value, 12f..120f) { wmFontSize.value = it }
        } else {
            ToolButton(if (wmImageBitmap.value == null) "🖼 Elegir imagen" else "🖼 Cambiar imagen", backgroundSurface) {
                imagePicker.launch("image/*")
            }
            wmImageBitmap.value?.let {
                Image(it.asImageBitmap(), "Imagen de la marca", Modifier.height(80.dp), contentScale = ContentScale.Fit)
            }
            // Scale is a fraction shown as a percent, so 0.30 reads 30%.
            ToolLabel("ESCALA: ${(wmImageScale.value * 100).toInt()}% del ancho")
            ToolSlider(wmImageScale.value, 0.05f..1f) { wmImageScale.value = it }
        }
        ToolLabel("OPACIDAD: ${(wmOpacity.value * 100).toInt()}%")
        // Opacity applies to both types, and the slider keeps it between 5% and 100%.
        ToolSlider(wmOpacity.value, 0.05f..1f) { wmOpacity.value = it }

        // Positions are laid out in rows of at most four. Free users see them all, but a tap opens
        // Premium, so DIAGONAL stays selected.
        ToolLabel(if (isPremium) "POSICIÓN" else "POSICIÓN 🔒")
        WatermarkPosition.entries.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { pos ->
                    ToolChip("${pos.icon} ${pos.label}", wmPosition.value == pos) { premiumOnly { wmPosition.value = pos } }
                }
            }
        }

        // Enabled only once tempInputFile is set and no preview is running.
        ToolButton(if (isPremium) "👁 Vista previa" else "👁 Vista previa 🔒", backgroundSurface,
            enabled = tempInputFile.value != null && !isLoadingPreview.value) { premiumOnly { preview() } }
        if (isLoadingPreview.value) CircularProgressIndicator(color = orangeAccent, modifier = Modifier.size(24.dp))
        // Only the latest preview bitmap is kept, and picking another PDF clears it.
        previewBitmap.value?.let {
            Image(it.asImageBitmap(), "Vista previa", Modifier.fillMaxWidth().height(320.dp), contentScale = ContentScale.Fit)
        }

        // Applying needs a chosen PDF and at least one selected page. While a run is active, the
        // button shows a spinner and is disabled.
        ToolButton("💧 Aplicar marca de agua", orangeAccent,
            enabled = selectedUri.value != null && selectedPages.value.isNotEmpty() && !isLoading.value,
            loading = isLoading.value) { apply() }
        // The card appears only after outputFile is set, and tapping it opens that file through
        // FileHelper.openFile.
        outputFile.value?.let { ResultCard("✅ Marca de agua aplicada", it, Modifier) { FileHelper.openFile(context, it) } }
        errorMsg.value?.let { Text(it, color = Color(0xFFE53935), fontSize = 12.sp) }
    }
}

// ── Parts shared by the tool screens (watermark, OCR, signature) ─────────────

@Composable
internal fun ToolLabel(text: String) {
    // A small, bold, muted caption with wide letter spacing, placed above each group of controls.
    Text(text, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

/**
 * A selected chip is filled and outlined in the accent colour with bold text, and an unselected
 * one has a faint white outline. The clip comes before background and clickable, so both the fill
 * and the touch ripple follow the rounded shape.
 */
@Composable
internal fun ToolChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) orangeAccent else backgroundSurface)
            .border(1.dp, if (selected) orangeAccent else Color.White.copy(0.07f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = 12.sp, color = textPrimary, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * The caller's modifier is applied first, then full width and a 52 dp height; the label is cut to
 * one line.
 */
@Composable
internal fun ToolButton(
    label: String, color: Color, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, disabledContainerColor = backgroundSurface.copy(0.5f))
    ) {
        // While loading, the label is replaced by a small white spinner. Loading does not disable
        // the button, so callers pass enabled themselves.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = textPrimary, maxLines = 1)
    }
}

@Composable
internal fun ToolTextField(value: String, label: String, onChange: (String) -> Unit) {
    // A single-line field. The caller owns the value and must write it back in onChange, or typing
    // has no visible effect.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
            focusedBorderColor = orangeAccent, unfocusedBorderColor = textMuted,
            focusedLabelColor = orangeAccent, unfocusedLabelColor = textMuted
        )
    )
}

@Composable
internal fun ToolSlider(value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // Only the thumb and the active track take the accent colour. No steps are set, so values
    // change continuously across the range.
    Slider(
        value = value, onValueChange = onChange, valueRange = range,
        colors = SliderDefaults.colors(thumbColor = orangeAccent, activeTrackColor = orangeAccent)
    )
}
