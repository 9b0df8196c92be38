package com.talretec.conversor

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.kernel.utils.PdfMerger
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class BatchItemStatus { PENDING, PROCESSING, DONE, ERROR }

data class BatchItem(
    val id: Int,
    val uri: Uri,
    val name: String,
    val from: String,
    val status: BatchItemStatus = BatchItemStatus.PENDING,
    val outputFile: File? = null,
    val message: String = "",
)

/** Source format id of a picked file, from its MIME type ("" when no format takes it). */
internal fun formatIdOf(context: Context, uri: Uri): String {
    val mime = context.contentResolver.getType(uri) ?: return ""
    return convertFormats.firstOrNull { f ->
        f.mimeTypes.any { it == mime || (it.endsWith("/*") && mime.startsWith(it.dropLast(1))) }
    }?.id ?: ""
}

/** One PDF from the batch: the picked images themselves once all were converted, or else the PDFs the batch produced. */
internal fun mergeBatch(context: Context, items: List<BatchItem>): ConversionResult {
    if (items.all { it.from == "image" && it.status == BatchItemStatus.DONE }) return ImageToPdfConverter.convert(context, items.map { it.uri })
    val pdfs = items.mapNotNull { it.outputFile }.filter { it.extension.equals("pdf", true) }
    if (pdfs.isEmpty()) return ConversionResult.Error("No hay PDFs convertidos para unir")
    return try {
        val output = FileHelper.createOutputFile(context, "unido", "pdf")
        PdfDocument(PdfWriter(output)).use { target ->
            val merger = PdfMerger(target)
            pdfs.forEach { f -> PdfDocument(PdfReader(f)).use { merger.merge(it, 1, it.numberOfPages) } }
        }
        ConversionResult.Success(output)
    } catch (e: Exception) {
        ConversionResult.Error(e.message ?: "Error al unir los PDFs")
    }
}

@Composable
fun BatchScreen(onBack: () -> Unit, onPremium: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<BatchItem>>(emptyList()) }
    val doneCount = remember { mutableStateOf(0) }
    val isRunning = remember { mutableStateOf(false) }
    val mergedFile = remember { mutableStateOf<File?>(null) }
    val limitMsg = remember { mutableStateOf("") }
    val mergeMsg = remember { mutableStateOf("") }
    val toFormat = remember { mutableStateOf(formatOf("pdf")) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        if (!PremiumManager.canUseBatch(context, uris.size)) {
            limitMsg.value = "El plan gratuito convierte hasta 3 archivos por lote. Elegiste ${uris.size}."
            return@rememberLauncherForActivityResult
        }
        limitMsg.value = ""
        mergedFile.value = null
        doneCount.value = 0
        items.value = uris.mapIndexed { i, uri -> BatchItem(i, uri, queryDisplayName(context, uri), formatIdOf(context, uri)) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary)
            .verticalScroll(rememberScrollState()).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ConversionTopBar("CONVERSIÓN POR LOTE", onBack)

        ToolButton("📂 ELEGIR ARCHIVOS", orangeAccent, Modifier.padding(horizontal = 24.dp), enabled = !isRunning.value) {
            picker.launch(convertFormats.flatMap { it.mimeTypes.toList() }.toTypedArray())
        }
        if (limitMsg.value.isNotEmpty()) {
            Column(Modifier.padding(horizontal = 24.dp)) {
                Text("⚠️ ${limitMsg.value}", color = Color(0xFFFFD700), fontSize = 12.sp)
                TextButton(onClick = onPremium) { Text("Ver Premium ⚡", color = orangeAccent) }
            }
        }

        Text("CONVERTIR A", color = textMuted, fontSize = 15.sp, fontFamily = bebasNeue,
            letterSpacing = 2.sp, modifier = Modifier.padding(horizontal = 24.dp))
        Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("pdf", "word", "excel", "pptx", "image").map { formatOf(it) }.forEach { f ->
                ToolChip("${f.icon} ${f.label}", f.id == toFormat.value.id) { toFormat.value = f }
            }
        }

        val list = items.value
        list.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(12.dp)).background(backgroundSurface).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(when (item.status) {
                    BatchItemStatus.PENDING -> "⏳"
                    BatchItemStatus.PROCESSING -> "🔄"
                    BatchItemStatus.DONE -> "✅"
                    BatchItemStatus.ERROR -> "❌"
                }, fontSize = 18.sp)
                Column {
                    Text(item.name, color = textPrimary, fontSize = 13.sp)
                    if (item.message.isNotEmpty()) Text(item.message, color = Color(0xFFE53935), fontSize = 11.sp)
                    item.outputFile?.let { Text(it.name, color = textMuted, fontSize = 11.sp) }
                }
            }
        }

        if (list.isNotEmpty()) {
            Text("${doneCount.value} / ${list.size}", color = orangeAccent, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 24.dp))
            LinearProgressIndicator(
                progress = { doneCount.value.toFloat() / list.size },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(6.dp),
                color = orangeAccent, trackColor = backgroundSurface
            )
            ToolButton("CONVERTIR TODO", orangeAccent, Modifier.padding(horizontal = 24.dp), enabled = !isRunning.value) {
                isRunning.value = true
                doneCount.value = 0
                mergedFile.value = null
                val to = toFormat.value.id
                scope.launch(Dispatchers.IO) {
                    for (item in items.value) {
                        withContext(Dispatchers.Main) {
                            items.value = items.value.map { if (it.id == item.id) it.copy(status = BatchItemStatus.PROCESSING) else it }
                        }
                        // The daily limit applies to every file of the batch.
                        val result = if (PremiumManager.canConvert(context)) runConversion(context, item.uri, item.from, to)
                        else ConversionResult.Error("Llegaste al límite diario de conversiones")
                        withContext(Dispatchers.Main) {
                            updateItemResult(items, item, result, doneCount)
                            if (result is ConversionResult.Success) {
                                PremiumManager.incrementDailyCount(context)
                                ConversionHistoryRepository.saveConversion(item.name, toFormat.value.label, result.outputFile)
                            }
                        }
                    }
                    withContext(Dispatchers.Main) { setRunningFalse(isRunning) }
                }
            }
            if (!isRunning.value && doneCount.value == list.size && list.size > 1) {
                ToolButton("📎 UNIR EN UN PDF", orangeAccent, Modifier.padding(horizontal = 24.dp)) {
                    mergeMsg.value = ""
                    scope.launch(Dispatchers.IO) {
                        val result = mergeBatch(context, items.value)
                        withContext(Dispatchers.Main) {
                            when (result) {
                                is ConversionResult.Success -> setMergedFile(mergedFile, result.outputFile)
                                is ConversionResult.Error -> mergeMsg.value = result.message
                            }
                        }
                    }
                }
            }
        }
        if (mergeMsg.value.isNotEmpty()) Text("❌ ${mergeMsg.value}", color = Color(0xFFE53935),
            fontSize = 12.sp, modifier = Modifier.padding(horizontal = 24.dp))
        mergedFile.value?.let { ResultCard("✅ PDF unido", it, onOpen = { FileHelper.openFile(context, it) }) }
    }
}
