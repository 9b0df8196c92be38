/*
 * Shows the saved conversion history as a list where each entry can be opened, shared or removed,
 * and lets the user import a file picked from the device. The list lives in one state holder that
 * reloadHistory fills on entry and that the import and delete helpers receive, so every path that
 * changes history goes through that holder. The deleteTarget holder connects a row's delete button
 * to the confirmation dialog: the dialog is composed whenever it holds an item and disappears when
 * it is set back to null. The isImporting flag disables the import button from the moment a file
 * is picked.
 */
package com.talretec.conversor

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reads the newest entries again, as many as the user's plan shows; on failure the list stays. */
internal suspend fun reloadHistory(context: Context, items: MutableState<List<ConversionItem>>) {
    // The limit is read again on every reload, so a plan change affects the next reload. If the
    // call fails, getOrElse returns the list already held, so the same list is written back.
    items.value = ConversionHistoryRepository.getRecentConversions(limit = PremiumManager.historyLimit(context))
        .getOrElse { items.value }
}

@Composable
fun HistoryScreen(onBack: () -> Unit, onOpenViewer: (path: String, name: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty, so the empty-history message also shows until the first reload completes.
    val items = remember { mutableStateOf<List<ConversionItem>>(emptyList()) }
    val deleteTarget = remember { mutableStateOf<ConversionItem?>(null) }
    val isImporting = remember { mutableStateOf(false) }
    val importMsg = remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadHistory(context, items) }

    // OpenDocument gives null when the picker is cancelled, and then nothing happens. The flag is
    // set on the main thread before the IO coroutine starts, so the button is already disabled on
    // the next frame. The flag, the message and the list holders are all handed to
    // importPickedFile.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            isImporting.value = true
            scope.launch(Dispatchers.IO) { importPickedFile(context, uri, importMsg, items, isImporting) }
        }
    }

    Column(Modifier.fillMaxSize().background(backgroundPrimary)) {
        ConversionTopBar("HISTORIAL", onBack)
        ImportButton(isImporting.value) { importer.launch(arrayOf("*/*")) }
        importMsg.value?.let {
            Text(it, color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        }
        if (items.value.isEmpty()) {
            Text("Todavía no hay conversiones", color = textMuted, fontSize = 13.sp,
                modifier = Modifier.padding(24.dp))
        }
        LazyColumn(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by id so they keep their identity when an item above them is removed.
            // LazyColumn throws on duplicate keys, so ids must be unique within the list.
            items(items.value, key = { it.id }) { item ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(backgroundSurface)
                        .clickable(onClick = ConversionOpenAction(item, onOpenViewer, context))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.fileName, color = textPrimary, fontSize = 13.sp, maxLines = 1)
                        // The date is treated as epoch milliseconds and shown as day/month/year
                        // and 24-hour time in the device locale.
                        Text("${item.fileType} · ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(item.date))}",
                            color = textMuted, fontSize = 11.sp)
                    }
                    TextButton(onClick = ShareConversionAction(item, context)) { Text("📤") }
                    // This action is handed the deleteTarget holder, which is the state that makes
                    // the dialog below appear.
                    TextButton(onClick = DeleteRequestAction(item, deleteTarget)) { Text("🗑️") }
                }
            }
        }
    }

    // Both dismissing and "Cancelar" set the target back to null, which closes the dialog without
    // touching the list. Confirming launches the delete on the screen's scope, with the list and
    // target holders passed along.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("¿Eliminar del historial?") },
            text = { Text("\"${target.fileName}\" se quitará del historial. El archivo queda en el dispositivo.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteConversionItem(target, items, deleteTarget) } }) {
                    Text("Eliminar", color = Color(0xFFE53935))
                }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancelar") } },
            containerColor = backgroundSurface, titleContentColor = textPrimary, textContentColor = textMuted
        )
    }
}

/** The button that imports a picked file into the app's folder (history and viewer). */
@Composable
internal fun ImportButton(isImporting: Boolean, onClick: () -> Unit) {
    // Being disabled while an import runs means a second pick cannot start until the flag is
    // cleared.
    OutlinedButton(
        onClick = onClick,
        enabled = !isImporting,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        border = BorderStroke(1.dp, orangeAccent)
    ) { ImportButtonContent(isImporting) }
}
