/*
 * Collects what a signature needs: the PDF, the method (fingerprint or drawing), aclaración,
 * DNI/CUIT, text colour and target page. It then either signs right here or hands the file and
 * text to the placement screen. A drawing is built from drag gestures as lists of points and
 * rasterised into the shared SignatureBitmapHolder.bitmap. Because signing code reads that holder,
 * sign() always sets or clears it before it signs or hands off. For direct fingerprint signing,
 * the PDF bytes are read on IO, the crypto prompt is started on Main, and its result feeds
 * signDirect.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SignatureScreen(onBack: () -> Unit, onSignatureReady: (Uri, String, SignatureTextColor) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    val sigType = remember { mutableStateOf(SignatureType.BIOMETRIC) }
    val aclaracion = remember { mutableStateOf("") }
    val dniCuit = remember { mutableStateOf("") }
    val textColor = remember { mutableStateOf(SignatureTextColor.BLACK) }
    val signPage = remember { mutableStateOf(SignPage.LAST) }
    val specificPage = remember { mutableStateOf(1) }
    // Each inner list is one finished stroke, as points in the drawing box's pixel coordinates.
    val drawnPaths = remember { mutableStateOf(emptyList<List<Offset>>()) }
    // The stroke still being dragged; it joins drawnPaths only when the drag ends.
    val drawCurrent = remember { mutableStateOf(emptyList<Offset>()) }
    val isProcessing = remember { mutableStateOf(false) }
    val outputFile = remember { mutableStateOf<File?>(null) }
    val errorMsg = remember { mutableStateOf("") }

    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { selectedUri.value = uri; outputFile.value = null; errorMsg.value = "" }
    }

    // Signs by inserting the signature page(s); a biometric result brings the hash, signature and
    // public key that the history entry keeps.
    fun signDirect(uri: Uri, text: String, bio: BiometricSignResult?) {
        isProcessing.value = true
        scope.launch(Dispatchers.IO) {
            val result = SignatureManager.addSignature(
                context, uri, text, signPage.value, specificPage.value, textColor.value, SignatureBitmapHolder.bitmap
            )
            // The history entry and the daily count happen only on success; an error leaves both
            // untouched.
            if (result is ConversionResult.Success) {
                val f = result.outputFile
                ConversionHistoryRepository.saveConversionWithSignature(
                    f.name, "PDF", f, bio?.documentHash, bio?.cryptoSignature, bio?.publicKeyBase64
                )
                PremiumManager.incrementDailySignatures(context)
            }
            // The result is computed on IO, but the state holders are updated back on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                isProcessing.value = false
                when (result) {
                    is ConversionResult.Success -> outputFile.value = result.outputFile
                    is ConversionResult.Error -> errorMsg.value = result.message
                }
            }
        }
    }

    // place = true hands the signature to the placement screen instead of signing here.
    fun sign(place: Boolean) {
        // Does nothing without a file; both buttons are also disabled in that case.
        val uri = selectedUri.value ?: return
        // The daily quota is checked before any bitmap, text or prompt is produced.
        if (!PremiumManager.canSign(context)) {
            errorMsg.value = "Alcanzaste el límite diario de firmas. Pasate a Premium para firmar sin límite."
            return
        }
        errorMsg.value = ""
        outputFile.value = null
        if (sigType.value == SignatureType.DRAW) {
            // rasterizeSignature returns null when no stroke has at least two points, so an empty
            // drawing also clears the holder.
            SignatureBitmapHolder.bitmap = rasterizeSignature(drawnPaths.value)
            // Day/month/year with 24-hour time, formatted in the device's default locale.
            val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
            // With no signed-in user the email is empty, and buildSignatureText then leaves out
            // the Usuario line.
            val email = AuthRepository.currentUser?.email ?: ""
            val text = buildSignatureText("Firma manuscrita", email, fecha, aclaracion.value, dniCuit.value)
            if (place) onSignatureReady(uri, text, textColor.value) else signDirect(uri, text, null)
        } else {
            // A drawing left from before must not end up beside the biometric signature.
            SignatureBitmapHolder.bitmap = null
            if (place) {
                // The placement flow only needs the signature text, so the plain prompt is used
                // and no hash or key is produced.
                BiometricHelper.launch(context, aclaracion.value, dniCuit.value,
                    onSuccess = { text -> onSignatureReady(uri, text, textColor.value) },
                    onError = { errorMsg.value = it })
            } else scope.launch(Dispatchers.IO) {
                // Read on IO because the biometric prompt has to be started from Main; bytes are
                // null if the resolver gives no stream.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                withContext(Dispatchers.Main) {
                    BiometricHelper.launchWithCrypto(context, aclaracion.value, dniCuit.value, bytes,
                        onSuccess = { r -> signDirect(uri, r.signatureText, r) },
                        onError = { errorMsg.value = it })
                }
            }
        }
    }

    ToolScreenColumn("FIRMA DIGITAL", onBack) {
        val remaining = PremiumManager.remainingSignatures(context)
        // Int.MAX_VALUE stands for no limit, and in that case the counter line is hidden.
        if (remaining != Int.MAX_VALUE) Text("Te quedan $remaining firmas gratis hoy", color = textMuted, fontSize = 12.sp)
        ToolButton(if (selectedUri.value == null) "📄 Elegir PDF" else "📄 ${selectedUri.value?.lastPathSegment}", backgroundSurface) {
            pdfPicker.launch("application/pdf")
        }

        ToolLabel("MÉTODO")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ToolChip("🔐 Huella", sigType.value == SignatureType.BIOMETRIC) { sigType.value = SignatureType.BIOMETRIC }
            ToolChip("✍️ Dibujo", sigType.value == SignatureType.DRAW) { sigType.value = SignatureType.DRAW }
        }
        if (sigType.value == SignatureType.DRAW) {
            Box(
                Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(1.dp, orangeAccent.copy(0.5f), RoundedCornerShape(12.dp))
                    .semantics { contentDescription = "Área de firma" }
                    .pointerInput(Unit) {
                        detectDragGestures(
                            onDragStart = { drawCurrent.value = listOf(it) },
                            onDrag = { change, _ -> drawCurrent.value = drawCurrent.value + change.position },
                            onDragEnd = { drawnPaths.value = drawnPaths.value + listOf(drawCurrent.value); drawCurrent.value = emptyList() }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = Stroke(3f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    (drawnPaths.value + listOf(drawCurrent.value)).filter { it.size > 1 }.forEach { seg ->
                        val path = Path()
                        path.moveTo(seg.first().x, seg.first().y)
                        seg.drop(1).forEach { path.lineTo(it.x, it.y) }
                        drawPath(path, Color.Black, style = stroke)
                    }
                }
                // The placeholder shows only when there are no committed strokes and no stroke in
                // progress.
                if (drawnPaths.value.isEmpty() && drawCurrent.value.isEmpty()) Text("✍️ Firma aquí", fontSize = 14.sp, color = Color.Gray)
            }
            Text("🗑 Limpiar", color = textMuted, fontSize = 11.sp,
                modifier = Modifier.clickable { drawnPaths.value = emptyList(); drawCurrent.value = emptyList() })
        }

        ToolTextField(aclaracion.value, "Aclaración") { aclaracion.value = it }
        ToolTextField(dniCuit.value, "DNI / CUIT") { dniCuit.value = it }
        ToolLabel("COLOR DEL TEXTO")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SignatureTextColor.entries.forEach { c -> ToolChip(c.label, textColor.value == c) { textColor.value = c } }
        }
        ToolLabel("PÁGINA DE LA FIRMA")
        SignPage.entries.forEach { opt ->
            val selected = signPage.value == opt
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (selected) orangeAccent.copy(0.15f) else backgroundSurface)
                    .border(1.dp, if (selected) orangeAccent.copy(0.5f) else Color.White.copy(0.06f), RoundedCornerShape(10.dp))
                    .clickable { signPage.value = opt }.padding(12.dp)
            ) {
                Text(opt.label, color = if (selected) orangeAccent else textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(opt.description, color = textMuted, fontSize = 11.sp)
            }
        }
        if (signPage.value == SignPage.SPECIFIC) {
            ToolTextField(specificPage.value.toString(), "Número de página") { v ->
                specificPage.value = v.filter { it.isDigit() }.take(4).toIntOrNull() ?: 1
            }
        }

        // Both buttons share the enabled rule, so neither can start while a signing is running;
        // only this one shows the spinner.
        ToolButton("✍️ Firmar PDF", orangeAccent, enabled = selectedUri.value != null && !isProcessing.value,
            loading = isProcessing.value) { sign(place = false) }
        ToolButton("📌 Colocar en el PDF", backgroundSurface, enabled = selectedUri.value != null && !isProcessing.value) {
            sign(place = true)
        }
        // The card appears only after a direct signing succeeds, and tapping it opens the output
        // file.
        outputFile.value?.let { ResultCard("✅ ¡PDF firmado!", it, Modifier) { FileHelper.openFile(context, it) } }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 12.sp)
    }
}

/**
 * The strokes fitted into a 400×160 transparent bitmap with a 10 px margin, as the PDF creator
 * rasterises its signature; null when nothing was drawn.
 */
private fun rasterizeSignature(paths: List<List<Offset>>): Bitmap? {
    // Same rule as the on-screen canvas: a stroke needs at least two points to become a line.
    val strokes = paths.filter { it.size > 1 }
    if (strokes.isEmpty()) return null
    val bmpW = 400; val bmpH = 160
    val bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK; strokeWidth = 4f; style = Paint.Style.STROKE; isAntiAlias = true
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    val all = strokes.flatten()
    val minX = all.minOf { it.x }; val maxX = all.maxOf { it.x }
    val minY = all.minOf { it.y }; val maxY = all.maxOf { it.y }
    // Each axis is scaled on its own to fill 380×140, so the aspect ratio is not kept. A zero span
    // uses scale 1 to avoid dividing by zero. Example: x 50..250 and y 20..70 give sx = 1.9 and sy
    // = 2.8.
    val sx = if (maxX > minX) (bmpW - 20f) / (maxX - minX) else 1f
    val sy = if (maxY > minY) (bmpH - 20f) / (maxY - minY) else 1f
    strokes.forEach { stroke ->
        val path = android.graphics.Path()
        // Each point is shifted to the strokes' top-left, scaled, then moved in by the 10 px
        // margin. Example: (150, 45) becomes (100×1.9+10, 25×2.8+10) = (200, 80).
        path.moveTo((stroke.first().x - minX) * sx + 10f, (stroke.first().y - minY) * sy + 10f)
        stroke.drop(1).forEach { pt -> path.lineTo((pt.x - minX) * sx + 10f, (pt.y - minY) * sy + 10f) }
        canvas.drawPath(path, paint)
    }
    return bmp
}
