package com.talretec.conversor

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await
import java.io.File

/**
 * Repositorio para gestionar el historial de conversiones en Firestore.
 */
object ConversionHistoryRepository {

    /**
     * Both instances are fetched once, when the object is first used.
     */
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Null when no user is signed in, which every caller turns into a failure.
     */
    private fun getUserId(): String? = auth.currentUser?.uid

    /**
     * Guarda una nueva conversión en el historial.
     */
    suspend fun saveConversion(
        fileName: String,
        fileType: String,
        outputFile: File
    ): Result<Unit> {
        // Passing nulls means no signature keys and no signedWithBiometric flag are written.
        return saveConversionWithSignature(
            fileName = fileName,
            fileType = fileType,
            outputFile = outputFile,
            documentHash = null,
            cryptoSignature = null,
            publicKeyBase64 = null
        )
    }

    /**
     * Guarda una nueva conversión en el historial incluyendo firma criptográfica.
     */
    suspend fun saveConversionWithSignature(
        fileName: String,
        fileType: String,
        outputFile: File,
        documentHash: String?,
        cryptoSignature: String?,
        publicKeyBase64: String?
    ): Result<Unit> {
        return try {
            // This early return hands back the failure directly, without going through the catch.
            val uid = getUserId() ?: return Result.failure(Exception("Usuario no autenticado"))
            
            // The epoch-millisecond date is the field getRecentConversions sorts on.
            val conversionData = hashMapOf<String, Any?>(
                "fileName" to fileName,
                "fileType" to fileType,
                "date" to System.currentTimeMillis(),
                "localPath" to outputFile.absolutePath
            )
            
            // Agregar información de firma criptográfica si está disponible
            if (documentHash != null) {
                // Optional keys are written only when given, so stored records may lack them.
                conversionData["documentHash"] = documentHash
            }
            if (cryptoSignature != null) {
                conversionData["cryptoSignature"] = cryptoSignature
            }
            if (publicKeyBase64 != null) {
                conversionData["publicKeyBase64"] = publicKeyBase64
            }
            // The flag depends only on the hash being present, not on the signature or key.
            if (documentHash != null) {
                conversionData["signedWithBiometric"] = true
            }

            // add() lets Firestore create the document id, so each call makes a new record even
            // for identical data.
            db.collection("users")
                .document(uid)
                .collection("conversions")
                .add(conversionData)
                .await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Recupera las últimas conversiones del usuario.
     */
    suspend fun getRecentConversions(limit: Long = 10): Result<List<ConversionItem>> {
        return try {
            val uid = getUserId() ?: return Result.failure(Exception("Usuario no autenticado"))
            
            // Newest first; with the default limit of 10, at most ten records come back.
            val snapshot = db.collection("users")
                .document(uid)
                .collection("conversions")
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .await()

            // Missing fields fall back to defaults, so no fileType becomes "PDF" and no date
            // becomes 0; signature fields are not read.
            val items = snapshot.documents.map { doc ->
                ConversionItem(
                    id = doc.id,
                    fileName = doc.getString("fileName") ?: "",
                    fileType = doc.getString("fileType") ?: "PDF",
                    date = doc.getLong("date") ?: 0L,
                    localPath = doc.getString("localPath") ?: ""
                )
            }

            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Elimina una conversión del historial.
     */
    suspend fun deleteConversion(conversionId: String): Result<Unit> {
        return try {
            // The id is the ConversionItem.id from getRecentConversions; Firestore completes a
            // delete of a missing id without error.
            val uid = getUserId() ?: return Result.failure(Exception("Usuario no autenticado"))
            
            db.collection("users")
                .document(uid)
                .collection("conversions")
                .document(conversionId)
                .delete()
                .await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
