/*
 * Shows one form that either signs in or creates an account, depending on the registering flag.
 * The submit lambda calls AuthRepository on an IO thread with the current field values. It then
 * returns to the main thread to clear the loading flag and to either call onLoginSuccess or show a
 * message from authErrorText. Switching modes only changes labels and which repository call is
 * made; the typed email and password stay.
 */
package com.talretec.conversor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuthException
import com.talretec.conversor.ui.theme.backgroundPrimary
import com.talretec.conversor.ui.theme.backgroundSurface
import com.talretec.conversor.ui.theme.bebasNeue
import com.talretec.conversor.ui.theme.orangeAccent
import com.talretec.conversor.ui.theme.textMuted
import com.talretec.conversor.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A failure that is not a FirebaseAuthException has a null code. That null, and any code not
 * listed, falls to the generic connection message. For example, ERROR_USER_NOT_FOUND and
 * ERROR_WRONG_PASSWORD get the same text.
 */
private fun authErrorText(e: Throwable): String = when ((e as? FirebaseAuthException)?.errorCode) {
    "ERROR_WRONG_PASSWORD", "ERROR_USER_NOT_FOUND", "ERROR_INVALID_CREDENTIAL" -> "Email o contraseña incorrectos."
    "ERROR_EMAIL_ALREADY_IN_USE" -> "Ya existe una cuenta con ese email."
    "ERROR_WEAK_PASSWORD" -> "La contraseña debe tener al menos 6 caracteres."
    "ERROR_INVALID_EMAIL" -> "El email no es válido."
    else -> "No se pudo ingresar. Verificá tu conexión."
}

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // false: sign in with an existing account; true: create a new one.
    val registering = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }

    // The final Unit makes this lambda's type () -> Unit, because otherwise it would return the
    // Job from launch and would not fit the button's onClick. The fields are read inside the
    // coroutine, when it runs, not when the button is tapped.
    val submit = {
        loading.value = true
        errorMsg.value = ""
        scope.launch(Dispatchers.IO) {
            val result = if (registering.value) AuthRepository.register(email.value, password.value)
                else AuthRepository.signIn(email.value, password.value)
            // loading is cleared before the outcome is handled, so a failure re-enables the button
            // alongside the message.
            withContext(Dispatchers.Main) {
                loading.value = false
                result.fold(onSuccess = { onLoginSuccess() }, onFailure = { errorMsg.value = authErrorText(it) })
            }
        }
        Unit
    }
    // One colour set is shared by both fields so they look the same focused and unfocused.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textPrimary, unfocusedTextColor = textPrimary,
        focusedBorderColor = orangeAccent, unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
        focusedLabelColor = orangeAccent, unfocusedLabelColor = textMuted,
        focusedContainerColor = backgroundSurface, unfocusedContainerColor = backgroundSurface
    )

    Column(
        modifier = Modifier.fillMaxSize().background(backgroundPrimary).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Image(painterResource(R.drawable.ire_logo), contentDescription = "IRE",
            modifier = Modifier.height(90.dp).fillMaxWidth(), contentScale = ContentScale.Fit)
        Text(if (registering.value) "CREAR CUENTA" else "INGRESAR", color = textPrimary, fontSize = 34.sp,
            fontFamily = bebasNeue, letterSpacing = 2.sp)
        Text("Convertí, firmá y editá tus documentos", color = textMuted, fontSize = 14.sp)
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Email") }, singleLine = true, colors = fieldColors,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Contraseña") }, singleLine = true, colors = fieldColors,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()
        )
        if (errorMsg.value.isNotEmpty()) {
            Text("❌ ${errorMsg.value}", color = Color(0xFFE53935), fontSize = 13.sp)
        }
        // Disabled while loading, which blocks a second submit during a request. The email must be
        // non-blank, but a password of only spaces still counts as non-empty.
        Button(
            onClick = submit,
            enabled = !loading.value && email.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orangeAccent, disabledContainerColor = backgroundSurface)
        ) {
            // While loading, the spinner replaces the label inside the same 56 dp button, so the
            // layout does not shift.
            if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (registering.value) "REGISTRARME" else "ENTRAR", color = Color.White, fontSize = 16.sp,
                fontFamily = bebasNeue, letterSpacing = 1.sp)
        }
        // Switching modes also clears any error from the other mode; the typed email and password
        // are kept.
        TextButton(onClick = { registering.value = !registering.value; errorMsg.value = "" }) {
            Text(if (registering.value) "¿Ya tenés cuenta? Ingresá" else "¿No tenés cuenta? Registrate",
                color = orangeAccent, fontSize = 14.sp)
        }
    }
}
