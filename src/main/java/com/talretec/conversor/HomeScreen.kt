/*
 * Builds the start screen: a daily-quota line, two grids of tool tiles, a short list of recent
 * conversions and a bottom navigation bar. Most tiles only pass their route to onNavigate. The PDF
 * editor tile opens a document picker instead. It copies the chosen PDF into the cache directory
 * on an IO thread. Then, on the main thread, it stores that path in ViewerState.editorPath and
 * navigates. The recent list is loaded once on entry into two state holders, recentFiles and
 * isLoading, which decide between a spinner, an empty message and the rows.
 */
package com.talretec.conversor

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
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

/**
 * A tile's route is used both as the navigation target and as the check that singles out the PDF
 * editor in openTool.
 */
private class HomeTool(val icon: String, val label: String, val route: String)

// One entry per source format; the route id is the format the file is converted FROM.
private val convertTools = listOf(
    HomeTool("📕", "PDF", Screen.Conversion.createRoute("pdf")),
    HomeTool("📘", "Word", Screen.Conversion.createRoute("word")),
    HomeTool("📗", "Excel", Screen.Conversion.createRoute("excel")),
    HomeTool("📙", "PowerPoint", Screen.Conversion.createRoute("pptx")),
    HomeTool("🖼️", "Imagen", Screen.Conversion.createRoute("image")),
    HomeTool("📝", "TXT", Screen.Conversion.createRoute("txt")),
    HomeTool("🌐", "HTML", Screen.Conversion.createRoute("html")),
)

/**
 * The editor entry here is never navigated to directly; openTool turns it into a PDF pick first.
 */
private val otherTools = listOf(
    HomeTool("🔍", "OCR", Screen.Ocr.route),
    HomeTool("✍️", "Firmar PDF", Screen.Signature.route),
    HomeTool("💧", "Marca de agua", Screen.Watermark.route),
    HomeTool("📦", "Lote", Screen.Batch.route),
    HomeTool("📄", "Crear PDF", Screen.PdfCreator.route),
    HomeTool("🖊️", "Editar PDF", Screen.PdfEditor.route),
    HomeTool("📋", "Historial", Screen.History.route),
)

/**
 * Home is the screen shown here, so the bar below always marks it selected and ignores taps on it.
 */
private val bottomNavItems = listOf(
    BottomNavItem("Inicio", "🏠", Screen.Home.route),
    BottomNavItem("Historial", "📋", Screen.History.route),
    BottomNavItem("Premium", "⚡", Screen.Premium.route),
    BottomNavItem("Perfil", "👤", Screen.Profile.route),
)

@Composable
fun HomeScreen(onNavigate: (route: String) -> Unit, onOpenViewer: (path: String, name: String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recentFiles = remember { mutableStateOf<List<ConversionItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    /**
     * isLoading starts true, so the spinner shows until loadRecentFiles finishes with the holders
     * it is given.
     */
    LaunchedEffect(Unit) { loadRecentFiles(recentFiles, isLoading) }
    /**
     * Read during composition, not held in state, so it is refreshed only when HomeScreen
     * recomposes. Int.MAX_VALUE marks an unlimited plan.
     */
    val remaining = PremiumManager.remainingConversions(ctx)

    // The editor works on a local file: the picked PDF is copied first, then its path is handed on.
    val pdfPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // The timestamp in the name gives each pick its own cache file, so an earlier copy is
            // not overwritten.
            val local = File(ctx.cacheDir, "editar_${System.currentTimeMillis()}.pdf")
            // use closes both streams even if copying throws. The elvis only fires when
            // openInputStream returns null, and then the coroutine ends without navigating.
            ctx.contentResolver.openInputStream(uri)?.use { input -> local.outputStream().use { input.copyTo(it) } }
                ?: return@launch
            // The path is set before navigating so the editor screen finds it when it starts. Both
            // steps run on the main thread because they touch shared state and navigation.
            withContext(Dispatchers.Main) {
                ViewerState.editorPath = local.absolutePath
                onNavigate(Screen.PdfEditor.route)
            }
        }
    }
    /**
     * Only the editor tile is intercepted; every other tile, including Historial, navigates
     * straight to its route.
     */
    val openTool: (HomeTool) -> Unit = { tool ->
        if (tool.route == Screen.PdfEditor.route) pdfPicker.launch(arrayOf("application/pdf")) else onNavigate(tool.route)
    }

    Scaffold(
        containerColor = backgroundPrimary,
        bottomBar = {
            NavigationBar(containerColor = backgroundSurface) {
                bottomNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = item.route == Screen.Home.route,
                        onClick = { if (item.route != Screen.Home.route) onNavigate(item.route) },
                        icon = { Text(item.icon, fontSize = 20.sp) },
                        label = { Text(item.label, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedTextColor = orangeAccent, unselectedTextColor = textMuted,
                            indicatorColor = orangeAccent.copy(alpha = 0.15f)
                        )
                    )
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("CONVERSOR", color = textPrimary, fontSize = 36.sp, fontFamily = bebasNeue, letterSpacing = 2.sp)
            // Example: remaining 3 gives "Te quedan 3 conversiones hoy" in gold. Remaining 12
            // gives the same text in the muted colour. Int.MAX_VALUE gives the premium line, and
            // it is muted because it is outside 0..5.
            Text(
                if (remaining == Int.MAX_VALUE) "⚡ Premium: conversiones ilimitadas"
                else "Te quedan $remaining conversiones hoy",
                color = if (remaining in 0..5) Color(0xFFFFD700) else textMuted, fontSize = 13.sp
            )

            SectionTitle("CONVERTIR DESDE")
            ToolGrid(convertTools, openTool)
            SectionTitle("HERRAMIENTAS")
            ToolGrid(otherTools, openTool)

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionTitle("RECIENTES") }
                Text("Ver todo →", color = orangeAccent, fontSize = 13.sp,
                    modifier = Modifier.clickable { onNavigate(Screen.History.route) })
            }
            when {
                // Loading is checked first, so the empty message cannot flash before the first
                // load ends.
                isLoading.value -> CircularProgressIndicator(color = orangeAccent, modifier = Modifier.size(28.dp))
                recentFiles.value.isEmpty() -> Text("Todavía no convertiste archivos", color = textMuted, fontSize = 13.sp)
                else -> recentFiles.value.forEach { item -> RecentRow(item, ConversionOpenAction(item, onOpenViewer, ctx)) }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textMuted, fontSize = 15.sp, fontFamily = bebasNeue, letterSpacing = 2.sp,
        modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun ToolGrid(tools: List<HomeTool>, onClick: (HomeTool) -> Unit) {
    // With 7 tools, chunked(3) yields rows of 3, 3 and 1, and the last row gets 3 - 1 = 2 spacers.
    tools.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { tool ->
                Column(
                    modifier = Modifier.weight(1f).height(84.dp).clip(RoundedCornerShape(14.dp))
                        .background(backgroundSurface)
                        .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
                        .clickable { onClick(tool) }.padding(8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(tool.icon, fontSize = 24.sp)
                    Spacer(Modifier.height(4.dp))
                    Text(tool.label, color = textPrimary, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 1)
                }
            }
            // Empty cells keep the last row's tiles the same width as the others.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun RecentRow(item: ConversionItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(backgroundSurface)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("📄", fontSize = 22.sp)
        Column(Modifier.weight(1f)) {
            Text(item.fileName, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Same date format as the history rows: day/month/year and 24-hour time from epoch
            // milliseconds.
            Text("${item.fileType} · ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(item.date))}",
                color = textMuted, fontSize = 11.sp)
        }
        Text("›", color = orangeAccent, fontSize = 20.sp)
    }
}
