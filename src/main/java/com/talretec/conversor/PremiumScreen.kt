/*
 * Renders a scrollable subscription screen that reads the premium flag, today's conversion count
 * and the remaining allowance from PremiumManager during composition. It then shows either an
 * upsell with a usage meter and price card, or an active-plan banner. The premiumFeatures list
 * feeds a benefits list whose marks depend on the premium flag, a successful verification or the
 * entry's own free flag. Payment happens outside the app: one button opens a checkout page in
 * whatever app handles the link, and a second button starts activateAndVerify on a background
 * coroutine. Three remembered states carry that coroutine's result back to the UI: the verifying
 * flag locks the button, the message fills a result row and the success flag switches the screen
 * to its premium layout.
 */
package com.talretec.conversor

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The order here is the display order of the benefits list. Entries with free = true get the check
 * mark even for users without a plan, so of the eight entries only the signature and PDF editor
 * ones show as included for free users.
 */
val premiumFeatures = listOf(
    PremiumFeature("🔄", "Conversiones ilimitadas", "Sin límite diario", free = false),
    PremiumFeature("📋", "Historial completo", "Sin límite de archivos guardados", free = false),
    PremiumFeature("📦", "Lote ilimitado", "Convertí todos los archivos que quieras", free = false),
    PremiumFeature("💧", "Marca de agua avanzada", "Con imagen, posición y vista previa", free = false),
    PremiumFeature("🔍", "OCR completo", "Texto, imágenes y múltiples fotos", free = false),
    PremiumFeature("✍️", "Firma digital", "Huella biométrica o dibujo", free = true),
    PremiumFeature("🖊️", "Editor de PDF", "Texto, formas, imágenes y más", free = true),
    PremiumFeature("🚫", "Sin límites", "Acceso completo a todas las herramientas", free = false),
)

/**
 * Has no side effects except through the two buttons and onBack. onBack defaults to doing nothing,
 * so the screen can be shown without a navigation host.
 */
@Composable
fun PremiumScreen(onBack: () -> Unit = {}) {
    // Used both for the PremiumManager reads and to start the checkout activity.
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels a verification still
    // running in it.
    val scope = rememberCoroutineScope()

    // These three are plain reads, not Compose state. A change inside PremiumManager does not
    // redraw the screen by itself; the values are read again only when something else, such as
    // verifyOk changing, causes a recomposition.
    val isPremium = PremiumManager.isPremiumCached(context)
    val dailyUsed = PremiumManager.getDailyCount(context)
    val remaining = PremiumManager.remainingConversions(context)

    // Estados para verificación de pago
    val isVerifying = remember { mutableStateOf(false) }
    // An empty string means no result row; any non-empty text makes the row in the verification
    // box appear.
    val verifyMsg = remember { mutableStateOf("") }
    // Once true, the screen treats the user as premium for this composition even if
    // isPremiumCached still returns false. Because these states use remember rather than
    // rememberSaveable, all three reset after a configuration change such as rotation.
    val verifyOk = remember { mutableStateOf(false) }

    // The trailing Unit makes the lambda's type () -> Unit instead of returning the Job from
    // launch, so it fits onClick. isVerifying is set and the old message cleared on the calling
    // thread before the coroutine starts. The button therefore disables and the previous result
    // disappears in the same frame as the tap, which keeps a second tap from starting another
    // verification.
    val intentarVerificar = {
        isVerifying.value = true
        verifyMsg.value = ""
        scope.launch(Dispatchers.IO) {
            // activateAndVerify runs on the IO dispatcher and receives the three state holders. This
            // screen never sets isVerifying back to false, so the verify button stays disabled
            // until activateAndVerify does.
            activateAndVerify(context, isVerifying, verifyOk, verifyMsg)
        }
        Unit
    }

    // background comes before verticalScroll, so it fills the visible area. The bottom padding
    // comes after it and therefore adds 32dp at the end of the scrolled content rather than at the
    // screen edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundPrimary)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp)
    ) {
        // Reserves exactly the status bar height so the top bar is not drawn under it.
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

        // TOPBAR
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip is applied before clickable so the press ripple stays inside the rounded 10dp
            // corners.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(backgroundSurface)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                // Only the arrow glyph is drawn here; the whole 36dp box is the tap target.
                Text("←", color = textPrimary, fontSize = 18.sp)
            }
        }

        // LOGO
        Image(
            painter = painterResource(R.drawable.ire_logo),
            contentDescription = "IRE",
            modifier = Modifier
                .height(90.dp)
                .fillMaxWidth(),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(16.dp))

        // HEADER / ESTADO
        if (!isPremium && !verifyOk.value) {
            Text(
                text = "DESBLOQUEÁ TODO",
                modifier = Modifier.fillMaxWidth(),
                color = textPrimary, fontSize = 34.sp,
                fontFamily = bebasNeue, letterSpacing = 2.sp,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Accedé a todas las herramientas sin límites",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp),
                color = textMuted, fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))

            // Widget de uso diario
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(backgroundSurface)
                    .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
                    .padding(16.dp)
            ) {
                // The usage meter exists only in the non-premium branch, since the daily cap is
                // shown just to users without the plan.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("TU USO HOY", color = textMuted, fontSize = 12.sp,
                        fontFamily = bebasNeue, letterSpacing = 2.sp)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("Conversiones usadas", color = textPrimary, fontSize = 13.sp)
                        // A string template that shows the count over the free daily limit, for
                        // example "7 / 20" with a limit of 20 and seven conversions used.
                        Text("$dailyUsed / ${PremiumLimits.FREE_DAILY_CONVERSIONS}", color = orangeAccent,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    // Progress is the used count divided by the free limit as a float; with a
                    // limit of 20 and 15 used it is 0.75. The bar switches to the limit-reached
                    // color as soon as remaining drops to 5 or less, including 0.
                    LinearProgressIndicator(
                        progress = { dailyUsed.toFloat() / PremiumLimits.FREE_DAILY_CONVERSIONS },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                        color = if (remaining <= 5) Color(0xFFE53935) else orangeAccent,
                        trackColor = backgroundPrimary
                    )
                    // Message ranges: 1 to 5 remaining shows the count warning, exactly 0 shows
                    // the limit text, and any other value, above 5 or below 0, shows nothing.
                    if (remaining <= 5 && remaining > 0) {
                        Text("⚠️ Te quedan $remaining conversiones hoy",
                            color = Color(0xFFFFD700), fontSize = 11.sp)
                    } else if (remaining == 0) {
                        Text("❌ Llegaste al límite diario. Volvé mañana o suscribite.",
                            color = Color(0xFFE53935), fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))

            // Tarjeta Premium con precio
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = backgroundSurface),
                border = BorderStroke(2.dp, orangeAccent)
            ) {
                // Box children are stacked in order, so the badge pinned to the top-right corner
                // is drawn first and the centered Column on top of it wherever they overlap.
                Box {
                    // Badge popular
                    Box(
                        modifier = Modifier
                            .padding(top = 16.dp, end = 16.dp)
                            .align(Alignment.TopEnd)
                            .clip(RoundedCornerShape(8.dp))
                            .background(orangeAccent)
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text("Popular", color = Color.White, fontSize = 11.sp,
                            fontWeight = FontWeight.Black)
                    }
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("⚡", fontSize = 36.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("IRE Premium", color = textMuted, fontSize = 14.sp,
                            fontFamily = bebasNeue, letterSpacing = 2.sp)
                        Spacer(Modifier.height(8.dp))
                        // Bottom alignment plus the 12dp bottom padding on the smaller "/mes" text
                        // lifts it so it sits near the lower edge of the large price digits.
                        Row(verticalAlignment = Alignment.Bottom) {
                            // "$649" prints a literal dollar sign because a Kotlin template needs
                            // an identifier or braces after $. Writing a variable name right after
                            // the $ here would interpolate it instead.
                            Text("$649", color = orangeAccent, fontSize = 52.sp,
                                fontFamily = bebasNeue, letterSpacing = 1.sp)
                            Text("/mes", color = textMuted, fontSize = 14.sp,
                                modifier = Modifier.padding(bottom = 12.dp, start = 4.dp))
                        }
                        Spacer(Modifier.height(4.dp))
                        Text("ARS imp. incl.", color = textMuted, fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        } else {
            // Ya es premium
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shown when either the cached flag or a verification in this composition reports
                // premium.
                Text("⚡", fontSize = 48.sp)
                Spacer(Modifier.height(8.dp))
                Text("¡Sos Premium!", color = orangeAccent, fontSize = 36.sp,
                    fontFamily = bebasNeue, letterSpacing = 2.sp)
                Text("Tenés acceso completo a todas las funciones",
                    color = textMuted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp, bottom = 24.dp))

                // Banner de estado
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF0F3320))
                        .border(1.dp, Color(0xFF4CAF50).copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .padding(20.dp)
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("✅", fontSize = 28.sp)
                        Column {
                            Text("Plan Premium activo", color = Color(0xFF4CAF50),
                                fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Disfrutá de conversiones y herramientas sin límites",
                                color = textMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        // HEADER BENEFICIOS
        Text(
            text = "QUÉ INCLUYE",
            modifier = Modifier.padding(start = 24.dp, bottom = 12.dp),
            color = textMuted, fontSize = 15.sp,
            fontFamily = bebasNeue, letterSpacing = 2.sp
        )

        // LISTA DE BENEFICIOS
        premiumFeatures.forEach { feature ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The icon background depends only on isPremium and feature.free, while the
                // trailing mark also accepts verifyOk. The two can therefore differ right after a
                // successful verification, until isPremium reads true.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            color = if (isPremium || feature.free) Color(0xFF0F2A1A)
                            else orangeAccent.copy(alpha = 0.10f),
                            shape = RoundedCornerShape(10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) { Text(feature.icon, fontSize = 18.sp) }

                // weight(1f) takes the remaining width, so the trailing mark is pushed to the
                // row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(feature.title, color = textPrimary, fontSize = 13.sp,
                        fontWeight = FontWeight.Medium)
                    Text(feature.subtitle, color = textMuted, fontSize = 11.sp)
                }

                // "✓" marks a benefit the user already has; "⚡" marks one that needs the plan.
                Text(
                    text = if (isPremium || verifyOk.value || feature.free) "✓" else "⚡",
                    color = if (isPremium || verifyOk.value || feature.free) Color(0xFF4CAF50)
                    else orangeAccent,
                    fontSize = 16.sp
                )
            }
        }

        // The payment section below uses the same condition as the header. Both switch together
        // when verifyOk becomes true, which removes the payment and verify buttons in the same
        // recomposition.
        Spacer(Modifier.height(24.dp))

        // SECCIÓN DE PAGO (solo para usuarios no premium)
        if (!isPremium && !verifyOk.value) {
            // Botón principal de pago
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.mercadopago.com.ar/subscriptions/checkout?preapproval_plan_id=YOUR_PREAPPROVAL_PLAN_ID")
                    )
                    context.startActivity(intent)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(60.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF009EE3))
            ) {
                // The enclosing button's onClick hands the checkout link to the system as an
                // ACTION_VIEW intent. The payment itself runs in a browser or another app, and
                // this screen learns the outcome only through the verify button.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("$", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("CONTINUAR CON MERCADO PAGO", color = Color.White,
                            fontSize = 14.sp, fontFamily = bebasNeue, letterSpacing = 1.sp)
                        // Repeats the price from the card. Both are string literals, so a price
                        // change must be made in both places.
                        Text("$649/mes · ARS", color = Color.White.copy(alpha = 0.8f),
                            fontSize = 11.sp)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = "Pago seguro · Mercado Pago · Cancelá cuando quieras",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                color = textMuted, fontSize = 11.sp, textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(16.dp))

            // Zona de verificación
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(backgroundSurface)
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                // The verification box stays in place while a check runs; only its button changes
                // state.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("¿YA PAGASTE?", color = textMuted, fontSize = 13.sp,
                        fontFamily = bebasNeue, letterSpacing = 2.sp)
                    Text(
                        "Una vez que tu pago sea procesado (puede tardar unos minutos), " +
                                "tocá el botón para activar tu cuenta premium.",
                        color = textMuted, fontSize = 12.sp, lineHeight = 18.sp
                    )

                    // Shows the latest message written by activateAndVerify. After a fresh tap the
                    // message is empty, so the row stays hidden until the coroutine writes a new
                    // one.
                    if (verifyMsg.value.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (verifyOk.value) Color(0xFF0F3320) else Color(0xFF3D1A1A))
                                .padding(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(if (verifyOk.value) "✅" else "❌", fontSize = 14.sp)
                            Text(verifyMsg.value,
                                color = if (verifyOk.value) Color(0xFF4CAF50) else Color(0xFFE53935),
                                fontSize = 12.sp)
                        }
                    }

                    // enabled mirrors isVerifying. disabledContainerColor matches the surrounding
                    // box background, so the locked button blends into it while the spinner shows.
                    Button(
                        onClick = { intentarVerificar() },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orangeAccent,
                            disabledContainerColor = backgroundSurface
                        ),
                        enabled = !isVerifying.value
                    ) {
                        // The label swaps on the same flag that disables the button, so the
                        // spinner and "VERIFICANDO..." appear exactly while taps are blocked.
                        if (isVerifying.value) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color.White, strokeWidth = 2.dp
                                )
                                Text("VERIFICANDO...", color = Color.White, fontSize = 14.sp,
                                    fontFamily = bebasNeue, letterSpacing = 1.sp)
                            }
                        } else {
                            Text("VERIFICAR MI PAGO", color = Color.White, fontSize = 15.sp,
                                fontFamily = bebasNeue, letterSpacing = 1.sp)
                        }
                    }
                }
            }
        }
    }
}
