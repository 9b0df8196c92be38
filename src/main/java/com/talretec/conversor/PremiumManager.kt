/*
 * Gates conversions, signatures, OCR, batch size and history length by plan, deciding premium from
 * a flag cached in SharedPreferences rather than from the server. activatePremium reads the user's
 * Firestore document and stores its premium flag in that cache, so every check reflects the last
 * activation or savePremiumCache call. Daily counters are stored per feature key as a date plus a
 * count, and reset when the stored date differs from today. Conversion counts are also mirrored to
 * Firestore.
 */
package com.talretec.conversor

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PremiumManager {

    private const val PREFS        = "premium_prefs"
    private const val KEY_PREMIUM  = "is_premium"
    private const val LIMITE_FREE  = 20
    private const val LIMITE_SIG   = 5
    private const val MAX_ARCHIVOS  = 3

    // HISTORIAL: límite de entradas según el plan
    private const val HIST_LIMIT_GRATUITO = 10L
    private const val HIST_LIMIT_PREMIUM  = 100L

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Day key compared against the stored *_day strings; it is formatted fresh on each call, so
     * counters roll over at midnight in the device's default time zone.
     */
    private fun today() =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    // =========================================================
    // ESTADO PREMIUM — consulta Firestore
    // =========================================================
    suspend fun fetchPremiumStatus(): PremiumStatus {
        // With no signed-in user the default non-premium status is returned without touching
        // Firestore; any read failure below returns the same.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: return PremiumStatus()
        return try {
            val doc = FirebaseFirestore.getInstance()
                .collection("usuarios").document(uid)
                .get().await()
            // Missing fields fall back to false, empty strings and 0, and the conversion count
            // comes from the field named with today's date, the same field incrementDailyCount
            // writes.
            PremiumStatus(
                isPremium     = doc.getBoolean("premium") ?: false,
                premiumSince  = doc.getString("premiumSince") ?: "",
                premiumUntil  = doc.getString("premiumUntil") ?: "",
                dailyConversions = (doc.getLong("dailyConversions_${today()}") ?: 0).toInt()
            )
        } catch (_: Exception) { PremiumStatus() }
    }

    fun savePremiumCache(context: Context, isPremium: Boolean) =
        prefs(context).edit().putBoolean(KEY_PREMIUM, isPremium).apply()

    fun isPremiumCached(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PREMIUM, false)

    // =========================================================
    // CONTADORES DIARIOS — GENÉRICOS
    // =========================================================
    private fun getCount(context: Context, key: String): Int {
        val p = prefs(context)
        // A stored day other than today means the count belongs to an earlier day, so 0 is
        // returned; for example, conv_day from yesterday with conv_count 20 reads as 0.
        return if (p.getString("${key}_day","") == today()) p.getInt("${key}_count",0) else 0
    }

    private fun incrementCount(context: Context, key: String) {
        val p = prefs(context); val c = today()
        p.edit()
            .putString("${key}_day", c)
            .putInt("${key}_count", if (p.getString("${key}_day","")==c) p.getInt("${key}_count",0)+1 else 1)
            .apply()
    }

    // Conversiones
    fun getDailyCount(context: Context) = getCount(context, "conv")
    fun incrementDailyCount(context: Context) {
        // The local increment runs first so the value pushed below already includes this
        // conversion.
        incrementCount(context, "conv")
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val fecha = today()
        // The update is not awaited, so callers never learn whether it succeeded.
        FirebaseFirestore.getInstance().collection("usuarios").document(uid)
            .update("dailyConversions_$fecha", getDailyCount(context))
    }
    fun canConvert(context: Context): Boolean {
        if (isPremiumCached(context)) return true
        return getDailyCount(context) < LIMITE_FREE
    }
    fun remainingConversions(context: Context): Int {
        if (isPremiumCached(context)) return Int.MAX_VALUE
        // Clamped because increments don't check the limit, so the counter can pass it; for
        // example, 20 - 23 becomes 0.
        return (LIMITE_FREE - getDailyCount(context)).coerceAtLeast(0)
    }

    // Firmas
    fun getDailySignatures(context: Context) = getCount(context, "sign")
    fun incrementDailySignatures(context: Context) = incrementCount(context, "sign")
    fun canSign(context: Context): Boolean {
        if (isPremiumCached(context)) return true
        return getDailySignatures(context) < LIMITE_SIG
    }
    fun remainingSignatures(context: Context): Int {
        if (isPremiumCached(context)) return Int.MAX_VALUE
        return (LIMITE_SIG - getDailySignatures(context)).coerceAtLeast(0)
    }

    // OCR
    fun getDailyOcr(context: Context) = getCount(context, "ocr")
    fun incrementDailyOcr(context: Context) = incrementCount(context, "ocr")
    fun canOcr(context: Context): Boolean {
        if (isPremiumCached(context)) return true
        return getDailyOcr(context) < LIMITE_OCR
    }
    fun remainingOcr(context: Context): Int {
        if (isPremiumCached(context)) return Int.MAX_VALUE
        return (LIMITE_OCR - getDailyOcr(context)).coerceAtLeast(0)
    }
    private const val LIMITE_OCR = 5

    // Lote
    fun canUseBatch(context: Context, fileCount: Int): Boolean {
        if (isPremiumCached(context)) return true
        return fileCount <= MAX_ARCHIVOS
    }
    fun historyLimit(context: Context): Long {
        return if (isPremiumCached(context)) HIST_LIMIT_PREMIUM else HIST_LIMIT_GRATUITO
    }

    // Activar premium: consulta el estado y lo guarda en caché
    suspend fun activatePremium(context: Context): Boolean {
        return try {
            // fetchPremiumStatus already turns a missing user or a read error into a non-premium
            // status, so those cases also overwrite the cache with false.
            val status = fetchPremiumStatus()
            savePremiumCache(context, status.isPremium)
            status.isPremium
        } catch (_: Exception) { false }
    }
}
