/*
 * Adds one review document to the Firestore collection resenas and reports the result through the
 * caller's Compose state flags, which are always updated on the main thread.
 */
package com.talretec.conversor

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

internal suspend fun submitReview(
    uid: String, userName: String, isPremium: Boolean,
    rating: MutableState<Int>, comment: MutableState<String>,
    sending: MutableState<Boolean>, sent: MutableState<Boolean>, errorMsg: MutableState<String>
) {
    try {
        // A local-time string in the default locale, not a server timestamp.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
        // await suspends until the write completes; a failure throws into the catch.
        FirebaseFirestore.getInstance().collection("resenas").add(mapOf(
            "uid" to uid,
            "nombre" to userName,
            "rating" to rating.value,
            "comment" to comment.value.trim(),
            "premium" to isPremium,
            "timestamp" to now,
            "visible" to true
        )).await()
        withContext(Dispatchers.Main) { sending.value = false; sent.value = true }
    } catch (e: Exception) {
        // A failure clears sending and sets a fixed message, leaving sent untouched.
        withContext(Dispatchers.Main) { sending.value = false; errorMsg.value = "Error al enviar. Verificá tu conexión." }
    }
}
