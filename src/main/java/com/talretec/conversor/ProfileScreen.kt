/*
 * Builds the profile screen with the account card, navigation options, an app review form and a
 * version check dialog. The premium state starts from a local cache and is refreshed on every
 * resume through a lifecycle observer. ReviewSection receives the same state holder, so a review
 * records the current plan. The version check reads a Firestore config document on Dispatchers.IO
 * and hands the result back on the main thread. Signing out calls AuthRepository.signOut before
 * handing control to onLogout.
 */
package com.talretec.conversor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.firestore.FirebaseFirestore
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * The caller supplies the navigation callbacks; only the logout button does work of its own before
 * calling one.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onPremium: () -> Unit,
    onSupport: () -> Unit,
    onHistory: () -> Unit,
    onLogout: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = AuthRepository.currentUser
    val uid = AuthRepository.uid
    val userName = user?.displayName?.takeIf { it.isNotBlank() } ?: user?.email?.substringBefore('@') ?: ""
    // Starts from the cached plan so the screen does not wait for the network; the resume fetch
    // updates it later.
    val isPremium = remember { mutableStateOf(PremiumManager.isPremiumCached(ctx)) }
    val copiedToast = remember { mutableStateOf(false) }
    val showVersionDialog = remember { mutableStateOf(false) }

    // The plan is fetched again on every resume, e.g. after paying in the browser. Adding the
    // observer also delivers ON_RESUME at once when the screen is already resumed.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Each resume starts a new IO fetch that writes into the same isPremium holder.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch(Dispatchers.IO) { fetchPremiumStatusAndSave(ctx, isPremium) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a dispose result; ObserverDisposable fills that
        // role and runs when the effect leaves or lifecycleOwner changes.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the flag, so the effect restarts whenever it flips; the delayed reset only runs
    // while it is true.
    LaunchedEffect(copiedToast.value) { if (copiedToast.value) resetCopiedToastAfterDelay(copiedToast) }

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        StandardScreenHeader("MI PERFIL", onBack, modifier = Modifier)

        // Cuenta y plan
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(backgroundSurface).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(Modifier.size(52.dp).clip(CircleShape).background(orangeAccent), contentAlignment = Alignment.Center) {
                    // take(1) on an empty name gives an empty string, so the circle shows no
                    // letter.
                    Text(userName.take(1).uppercase(), color = Color.White, fontSize = 24.sp, fontFamily = bebasNeue)
                }
                Column(Modifier.weight(1f)) {
                    Text(userName, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(user?.email ?: "", color = textMuted, fontSize = 13.sp)
                }
            }
            Text(
                if (isPremium.value) "⚡ PLAN PREMIUM" else "PLAN GRATUITO",
                color = if (isPremium.value) orangeAccent else textMuted, fontSize = 15.sp,
                fontFamily = bebasNeue, letterSpacing = 2.sp
            )
            if (!isPremium.value) {
                // Shown only on the free plan, as the day's count against the free limit.
                Text("Conversiones hoy: ${PremiumManager.getDailyCount(ctx)} / ${PremiumLimits.FREE_DAILY_CONVERSIONS}",
                    color = textPrimary, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One line only, so a long ID is cut rather than pushing the copy link off the
                // row.
                Text("ID: $uid", color = textMuted, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1)
                // Copies the raw ID to the clipboard and raises the flag that shows the
                // confirmation line below.
                Text("📋 Copiar", color = orangeAccent, fontSize = 12.sp, modifier = Modifier.clickable {
                    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("ID", uid))
                    copiedToast.value = true
                })
            }
            if (copiedToast.value) Text("✅ ID copiado al portapapeles", color = Color(0xFF4CAF50), fontSize = 12.sp)
        }

        // The label changes with the plan, but both cases go to onPremium.
        SupportOption("⚡", if (isPremium.value) "Mi plan Premium" else "Hacete Premium", onClick = onPremium)
        SupportOption("📋", "Historial", onClick = onHistory)
        SupportOption("💬", "Soporte", onClick = onSupport)
        SupportOption("🔄", "Buscar actualizaciones") { showVersionDialog.value = true }

        // The holder itself is passed, not its value, so the review also sees a refresh made after
        // resume.
        ReviewSection(uid, userName, isPremium)

        // signOut is called before onLogout, so the sign-out has been requested before navigation
        // happens.
        Button(
            onClick = { AuthRepository.signOut(); onLogout() },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D1A1A))
        ) {
            Text("CERRAR SESIÓN", color = Color(0xFFE53935), fontSize = 15.sp, fontFamily = bebasNeue, letterSpacing = 1.sp)
        }
    }

    // Drawn outside the scrolling column and only while the flag is set; dismissing clears the
    // flag and removes it.
    if (showVersionDialog.value) VersionDialog(onDismiss = { showVersionDialog.value = false })
}

/**
 * Keeps its own rating, comment and progress state; only uid, name and the plan holder come from
 * the profile.
 */
@Composable
private fun ReviewSection(uid: String, userName: String, isPremium: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    // Zero means no star chosen, which keeps the send button disabled.
    val rating = remember { mutableStateOf(0) }
    val comment = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(backgroundSurface).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("CALIFICÁ LA APP", color = textMuted, fontSize = 14.sp, fontFamily = bebasNeue, letterSpacing = 2.sp)
        // Once sent is true, the thanks line replaces the stars, field and button.
        if (sent.value) {
            Text("✅ ¡Gracias por tu reseña!", color = Color(0xFF4CAF50), fontSize = 14.sp)
        } else {
        // Star n is filled when n is at most the rating: with rating 3, stars 1 to 3 show filled
        // and 4 and 5 hollow. Tapping a star sets the rating to that number.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..5).forEach { star ->
                Text(if (star <= rating.value) "★" else "☆", color = orangeAccent, fontSize = 30.sp,
                    modifier = Modifier.clickable { rating.value = star })
            }
        }
        OutlinedTextField(
            value = comment.value, onValueChange = { comment.value = it },
            placeholder = { Text("Contanos qué te parece (opcional)", color = textMuted) },
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
                focusedBorderColor = orangeAccent, unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
            )
        )
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = Color(0xFFE53935), fontSize = 12.sp)
        // sending is set before the launch, so the button disables at once and a second tap cannot
        // start another submit.
        Button(
            onClick = {
                sending.value = true
                errorMsg.value = ""
                scope.launch(Dispatchers.IO) {
                    // isPremium.value is read when the coroutine runs, so the plan at that moment
                    // goes with the review; the other values are passed as holders, not values.
                    submitReview(uid, userName, isPremium.value, rating, comment, sending, sent, errorMsg)
                }
            },
            enabled = rating.value > 0 && !sending.value,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orangeAccent, disabledContainerColor = backgroundPrimary)
        ) { ReviewButtonContent(sending, rating) }
        }
    }
}

/**
 * The published version is the document config/version (name, changelog, apkUrl, code); without
 * it the check fails.
 */
@Composable
private fun VersionDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val checkedOnce = remember { mutableStateOf(false) }
    val hasUpdate = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val serverVersion = remember { mutableStateOf("") }
    val changelog = remember { mutableStateOf("") }
    val apkUrl = remember { mutableStateOf("") }
    // Remembered so the package lookup happens once per dialog rather than on every recomposition.
    val info = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }
    // The Long version code is narrowed to Int, matching the server code, which is also narrowed
    // below.
    val appVersionCode = PackageInfoCompat.getLongVersionCode(info).toInt()

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = backgroundSurface,
        title = { Text("VERSIÓN ${info.versionName}", color = textPrimary, fontFamily = bebasNeue, letterSpacing = 2.sp) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A retry clears only errorMsg, so an earlier result can stay visible together
                // with a new error.
                if (errorMsg.value.isNotEmpty()) Text("❌ ${errorMsg.value}", color = Color(0xFFE53935), fontSize = 13.sp)
                // serverVersion starts empty, so this block stays hidden until a check has filled
                // it.
                if (serverVersion.value.isNotEmpty()) {
                    Text(
                        if (hasUpdate.value) "Nueva versión disponible: ${serverVersion.value}"
                        else "✅ Tenés la última versión (${serverVersion.value})",
                        color = if (hasUpdate.value) orangeAccent else Color(0xFF4CAF50), fontSize = 14.sp
                    )
                    // The changelog appears only when an update is flagged and the text is
                    // non-empty.
                    if (hasUpdate.value && changelog.value.isNotEmpty()) Text(changelog.value, color = textMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = {
                        checking.value = true
                        errorMsg.value = ""
                        scope.launch(Dispatchers.IO) {
                            try {
                                // The read suspends on the Firestore task with await while on
                                // Dispatchers.IO.
                                val doc = FirebaseFirestore.getInstance().collection("config").document("version").get().await()
                                // A document without a name throws here, so it is reported through
                                // the same catch as a network failure.
                                val versionName = doc.getString("name") ?: throw IllegalStateException("Sin datos de versión")
                                withContext(Dispatchers.Main) {
                                    // A missing changelog or URL becomes an empty string, and a
                                    // missing code becomes 0; the server and local codes both go
                                    // to versionDialogCheckSuccess together with the state holders
                                    // it fills.
                                    versionDialogCheckSuccess(versionName, doc.getString("changelog") ?: "", doc.getString("apkUrl") ?: "",
                                        (doc.getLong("code") ?: 0L).toInt(), appVersionCode,
                                        serverVersion, changelog, apkUrl, hasUpdate, checking, checkedOnce)
                                }
                            } catch (e: Exception) {
                                // The caught exception is not passed on; the handler only gets the
                                // state holders.
                                withContext(Dispatchers.Main) { versionDialogCheckFailure(checking, checkedOnce, errorMsg) }
                            }
                        }
                    },
                    enabled = !checking.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = orangeAccent, disabledContainerColor = backgroundPrimary)
                ) { with(VersionDialogButton(checking, checkedOnce)) { Content() } }
                // The download button needs both an update and a non-empty URL; it opens the URL
                // with ACTION_VIEW in whatever app handles it.
                if (hasUpdate.value && apkUrl.value.isNotEmpty()) {
                    Button(
                        onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl.value))) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                    ) { Text("DESCARGAR ACTUALIZACIÓN", color = Color.White, fontFamily = bebasNeue, letterSpacing = 1.sp) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar", color = orangeAccent) } }
    )
}
