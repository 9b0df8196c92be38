/*
 * Support screen with three mail shortcuts and a list of frequently asked questions. Each shortcut
 * opens a mail composer addressed to the support inbox with its own subject and a body holding the
 * user id and device details. If no mail app exists, a toast shows the address instead. The FAQ
 * answers embed the PremiumLimits constants, so the figures shown follow those limits.
 * SupportOption is the shared clickable row used for the shortcuts.
 */
package com.talretec.conversor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary

private const val SUPPORT_EMAIL = "soporte@talretec.com"

/**
 * Built once when this file's top-level values are initialised; each pair is question to answer.
 */
private val faq = listOf(
    "¿Cuántas conversiones gratis tengo?" to
        "${PremiumLimits.FREE_DAILY_CONVERSIONS} por día, ${PremiumLimits.FREE_DAILY_OCR} OCR y ${PremiumLimits.FREE_DAILY_SIGNATURES} firmas. Premium no tiene límites.",
    "Pagué y sigo sin Premium" to
        "El pago puede tardar unos minutos. Después tocá \"Verificar mi pago\" en la pantalla Premium.",
    "¿Dónde quedan mis archivos?" to
        "En el Historial: desde ahí podés abrirlos, compartirlos o borrarlos.",
    "¿Cuántos archivos puedo convertir en lote?" to
        "Hasta ${PremiumLimits.FREE_BATCH_LIMIT} por lote en el plan gratuito.",
)

@Composable
fun SupportScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The user's id and the device go in the mail body so the request can be traced.
    val sendMail: (String) -> Unit = { subject ->
        val body = "\n\n—\nID: ${AuthRepository.uid}\nDispositivo: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body)
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "No hay una app de correo. Escribinos a $SUPPORT_EMAIL", Toast.LENGTH_LONG).show()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        StandardScreenHeader("SOPORTE", onBack, modifier = Modifier)
        Text("¿Necesitás ayuda? Escribinos y te respondemos a la brevedad.", color = textMuted, fontSize = 14.sp)

        // Each option differs only in the subject line; the body is built the same way each time.
        SupportOption("📧", "Escribinos por email", SUPPORT_EMAIL) { sendMail("Consulta - Conversor") }
        SupportOption("🐞", "Reportar un problema", "Contanos qué pasó y con qué archivo") { sendMail("Reporte de problema - Conversor") }
        SupportOption("⚡", "Ayuda con mi pago", "Premium, cobros y activación") { sendMail("Pago Premium - Conversor") }

        Text("PREGUNTAS FRECUENTES", color = textMuted, fontSize = 15.sp, fontFamily = bebasNeue, letterSpacing = 2.sp,
            modifier = Modifier.padding(top = 12.dp))
        // Destructures each Pair into its question and answer for one card.
        faq.forEach { (question, answer) ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(backgroundSurface).padding(14.dp)) {
                Text(question, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(answer, color = textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/**
 * The whole row is the click target; the weighted column pushes the chevron to the right edge.
 */
@Composable
internal fun SupportOption(icon: String, title: String, subtitle: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(backgroundSurface)
            .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(icon, fontSize = 22.sp)
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The second line is drawn only when a subtitle is given, so the title stands alone
            // otherwise.
            if (subtitle != null) Text(subtitle, color = textMuted, fontSize = 12.sp)
        }
        Text("›", color = orangeAccent, fontSize = 20.sp)
    }
}
