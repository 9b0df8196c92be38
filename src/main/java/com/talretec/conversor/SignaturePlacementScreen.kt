/*
 * Shows a PDF one page at a time, lets the user tap where the signature should go, and outlines
 * that spot before the actions row signs it. Pages are loaded off the UI thread into remembered
 * state. One effect works out the rectangle where the fitted page is drawn inside its box. The tap
 * detector, the preview and the actions row all read the same holders for that rectangle, the tap
 * and the current page, so a tap is only meaningful once both the page and the box size are known.
 * When a new output file appears, a second effect counts it and records it in the history.
 */
package com.talretec.conversor

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SignaturePlacementScreen(pdfUri: Uri, text: String, color: SignatureTextColor, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pages = remember { mutableStateOf(emptyList<Bitmap>()) }
    val totalPages = remember { mutableStateOf(0) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMsg = remember { mutableStateOf("") }
    val currentPage = remember { mutableStateOf(0) }
    // Null means no spot is chosen yet; it is reset whenever the page changes, so an outline never
    // carries over to another page.
    val tapPosition = remember { mutableStateOf<Offset?>(null) }
    // Size in pixels of the fitted page image, and its top-left corner inside the box; both stay
    // zero until a page and the box size exist.
    val imageRenderSize = remember { mutableStateOf(IntSize.Zero) }
    val imageOffset = remember { mutableStateOf(Offset.Zero) }
    val isProcessing = remember { mutableStateOf(false) }
    // A non-null value starts the counting-and-history effect below; the actions row receives this
    // holder and can set it.
    val outputFile = remember { mutableStateOf<File?>(null) }
    val boxSize = remember { mutableStateOf(IntSize.Zero) }

    // Keyed on the Uri, so a different document reloads from scratch; the IO dispatcher keeps the
    // load off the UI thread.
    LaunchedEffect(pdfUri) {
        withContext(Dispatchers.IO) { loadPdfPages(context, pdfUri, totalPages, pages, isLoading, errorMsg) }
    }
    // Each signed file counts for the day and goes to the history.
    LaunchedEffect(outputFile.value) {
        // The effect also runs on first composition with null, and this early return skips
        // counting for that run.
        val f = outputFile.value ?: return@LaunchedEffect
        PremiumManager.incrementDailySignatures(context)
        withContext(Dispatchers.IO) { ConversionHistoryRepository.saveConversion(f.name, "PDF", f) }
    }
    // Null while pages are still loading or when the list is empty; getOrNull avoids an index
    // error in either case.
    val page = pages.value.getOrNull(currentPage.value)
    // The page is drawn with ContentScale.Fit: its rectangle inside the box, where taps land.
    LaunchedEffect(page, boxSize.value) {
        if (page != null && boxSize.value != IntSize.Zero) {
            // The smaller ratio fits the whole page. Example: box 1000×1600, page 1190×1684 gives
            // min(0.840, 0.950) = 0.840, so w = 1000, h = 1415 and offset (0, 92.5). Both sizes
            // are truncated to whole pixels.
            val scale = minOf(boxSize.value.width / page.width.toFloat(), boxSize.value.height / page.height.toFloat())
            val w = (page.width * scale).toInt(); val h = (page.height * scale).toInt()
            imageRenderSize.value = IntSize(w, h)
            imageOffset.value = Offset((boxSize.value.width - w) / 2f, (boxSize.value.height - h) / 2f)
        }
    }
    // Every page change goes through this lambda so the stale tap is dropped at the same moment.
    val goTo: (Int) -> Unit = { p -> currentPage.value = p; tapPosition.value = null }

    Column(Modifier.fillMaxSize().background(backgroundPrimary)) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(backgroundSurface).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) { Text("←", color = textPrimary, fontSize = 18.sp) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("◀", color = textPrimary, fontSize = 18.sp,
                modifier = Modifier.clickable(enabled = currentPage.value > 0) { goTo(currentPage.value - 1) }.padding(8.dp))
            Text("PÁGINA ${currentPage.value + 1} DE ${totalPages.value}", color = textPrimary, fontSize = 18.sp,
                fontFamily = bebasNeue, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
            Text("▶", color = textPrimary, fontSize = 18.sp,
                modifier = Modifier.clickable(enabled = currentPage.value < totalPages.value - 1) { goTo(currentPage.value + 1) }.padding(8.dp))
        }
        Box(
            Modifier.weight(1f).fillMaxWidth().padding(8.dp)
                .onSizeChanged { boxSize.value = it }
                .pointerInput(Unit) { detectSignatureTaps(imageOffset, imageRenderSize, tapPosition) },
            contentAlignment = Alignment.Center
        ) {
            if (page != null) {
                Image(page.asImageBitmap(), "Página ${currentPage.value + 1}", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                tapPosition.value?.let { tap ->
                    // The box the signature will take: 45% of the page width, its height in the
                    // same points-to-pixels scale (pages are rendered at 2x).
                    val pxPerPt = imageRenderSize.value.width / (page.width / 2f)
                    val w = imageRenderSize.value.width * 0.45f
                    // Continuing the example, w = 450 px and h = 110 × 1.68 ≈ 185 px while a drawn
                    // signature bitmap is held, or 80 × 1.68 ≈ 134 px otherwise.
                    val h = (if (SignatureBitmapHolder.bitmap != null) 110f else 80f) * pxPerPt
                    Canvas(Modifier.fillMaxSize()) {
                        // The outline is centred on the tap, with a dot marking the tap point
                        // itself.
                        drawRect(orangeAccent, Offset(tap.x - w / 2f, tap.y - h / 2f), Size(w, h), style = Stroke(2.dp.toPx()))
                        drawCircle(orangeAccent, 4.dp.toPx(), tap)
                    }
                }
            } else if (isLoading.value) {
                CircularProgressIndicator(color = orangeAccent)
            }
        }
        // Gets the mutable holders themselves, so it reads the current tap, page rectangle and
        // page index, and can set the output file, the error text and the busy flag.
        SignaturePlacementActions(
            scope, context, pdfUri, text, color, outputFile, errorMsg, tapPosition, isProcessing,
            imageRenderSize, imageOffset, currentPage
        )
    }
}
