/*
 * Draws the bottom panel of the signature placement screen: a success row with a share button once
 * a signed file exists, an error line, and the button that signs the PDF at the tapped spot. The
 * caller owns every state holder. This panel reads the tap, the measured image size and offset and
 * the current page, and writes the output file, error and processing flag. A tap is converted from
 * screen coordinates to a 0..1 position on the rendered page before signing runs on
 * Dispatchers.IO.
 */
package com.talretec.conversor

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Takes the caller's state holders rather than values, so the results of the signing job also
 * appear on the caller's screen.
 */
@Composable
fun SignaturePlacementActions(
    scope: CoroutineScope,
    context: Context,
    inputUri: Uri,
    signatureText: String,
    textColor: SignatureTextColor,
    outputFile: MutableState<File?>,
    errorMsg: MutableState<String>,
    tapPosition: MutableState<Offset?>,
    isProcessing: MutableState<Boolean>,
    imageRenderSize: MutableState<IntSize>,
    imageOffset: MutableState<Offset>,
    currentPage: MutableState<Int>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundPrimary)
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        // ── Resultado ─────────────────────────────────────────────────
        if (outputFile.value != null) {
            // Green row naming the signed file; it stays until the next signing run.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF0F3320))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("✅", fontSize = 18.sp)
                Column(modifier = Modifier.weight(1f)) {
                    Text("¡PDF firmado!", color = Color(0xFF4CAF50), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // The non-null assertion rests on the enclosing check of outputFile.value in
                    // the same composition.
                    Text(outputFile.value!!.name, color = textMuted, fontSize = 10.sp)
                }
                // The authority is the package name plus .provider, and it has to match the
                // FileProvider declared for the app, or getUriForFile throws.
                Button(
                    onClick = {
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", outputFile.value!!)
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            // The chooser offers apps that accept a PDF stream.
                            type = "application/pdf"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this grant the receiving app cannot read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(shareIntent, "Compartir PDF"))
                    },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = orangeAccent),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Icon(
                        Icons.Default.Share,
                        contentDescription = null, modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Abrir", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // ── Error ─────────────────────────────────────────────────────
        if (errorMsg.value.isNotEmpty()) {
            // Shows whatever the last failed run stored; a new tap clears it.
            Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 12.sp)
        }

        // ── Botón principal ───────────────────────────────────────────
        val canPlace = tapPosition.value != null && !isProcessing.value
        // Enabled only with a tap recorded and no run in progress. A click before the image has a
        // measured size does nothing, which keeps the division below from using zero.
        Button(
            onClick = {
                val tap = tapPosition.value
                if (tap != null && imageRenderSize.value != IntSize.Zero) {
                    // Setting this first turns canPlace false on the next recomposition, which
                    // disables the button while a signing job runs.
                    isProcessing.value = true
                    errorMsg.value = ""
                    // Clearing the previous result and error hides the old success row while the
                    // new file is produced.
                    outputFile.value = null
                    // Posición del toque relativa a la imagen renderizada (0..1)
                    val relX = (tap.x - imageOffset.value.x) / imageRenderSize.value.width
                    // The same is done vertically with the offset's y and the rendered height.
                    val relY = (tap.y - imageOffset.value.y) / imageRenderSize.value.height
                    // Taps in the margin outside the image give values below 0 or above 1, which
                    // are clamped to the page edge; a tap at x 10 in the example above gives 0.
                    val position = SignaturePosition(
                        currentPage.value,
                        relX.coerceIn(0f, 1f),
                        relY.coerceIn(0f, 1f)
                    )
                    // Signing reads and writes files, so it runs off the main thread.
                    scope.launch(Dispatchers.IO) {
                        try {
                            // signPdfWithText gets the page index and clamped fractions, along
                            // with the text and colour; the file it returns becomes the result.
                            outputFile.value = signPdfWithText(context, inputUri, signatureText, position, textColor)
                        } catch (e: Exception) {
                            // Any exception from signing ends up as this message and leaves
                            // outputFile null.
                            errorMsg.value = "Error: ${e.message}"
                        } finally {
                            // Runs on both success and failure, so the button is always
                            // re-enabled.
                            isProcessing.value = false
                        }
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = canPlace,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = orangeAccent,
                disabledContainerColor = backgroundSurface
            )
        ) {
            Column {
                when {
                    // The processing state is checked first, so the spinner replaces the label
                    // even while a tap position is set.
                    isProcessing.value -> {
                        // A small 20 dp spinner stands in for the label while processing.
                        CircularProgressIndicator(
                            modifier      = Modifier.size(20.dp),
                            color         = orangeAccent,
                            strokeWidth   = 2.dp
                        )

                    }
                    // With a tap recorded, the label invites signing; before any tap, it asks the
                    // user to place the signature.
                    tapPosition.value != null ->
                        Text("✏️ Firmá el PDF", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    else ->
                        Text("👆 ${"\uD83D\uDCCC"} Colocá la firma", fontSize = 14.sp)
                }
            }
        }
    }
}
