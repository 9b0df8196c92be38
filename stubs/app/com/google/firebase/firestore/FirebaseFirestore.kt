// Stand-in for Cloud Firestore (not served): documents kept in memory, with the members the app
// calls (collection/document paths, add, get, set, update, delete, orderBy + limit queries).
// Every call returns a completed gms Task, so kotlinx.coroutines.tasks.await works as on a device.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestoreException(message: String) : Exception(message)

class FirebaseFirestore private constructor() {
    /** collection path -> (document id -> fields) */
    internal val collections = mutableMapOf<String, MutableMap<String, MutableMap<String, Any?>>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val order: Pair<String, Direction>? = null,
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction): Query = Query(db, path, field to direction, max)

    fun limit(limit: Long): Query = Query(db, path, order, limit)

    fun get(): Task<QuerySnapshot> = synchronized(db) {
        var docs = db.collections[path].orEmpty().map { (id, data) -> DocumentSnapshot(id, HashMap(data)) }
        order?.let { (field, direction) ->
            // As in Firestore, documents without the ordered field are left out.
            @Suppress("UNCHECKED_CAST")
            val byField = compareBy<DocumentSnapshot> { it.data!![field] as Comparable<Any> }
            docs = docs.filter { it.data!![field] != null }
                .sortedWith(if (direction == Direction.DESCENDING) byField.reversed() else byField)
        }
        max?.let { docs = docs.take(it.toInt()) }
        Tasks.forResult(QuerySnapshot(docs))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String): DocumentReference = DocumentReference(db, path, id)

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString().replace("-", "").take(20))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val parent: String,
    val id: String
) {
    fun collection(name: String): CollectionReference = CollectionReference(db, "$parent/$id/$name")

    fun get(): Task<DocumentSnapshot> = synchronized(db) {
        Tasks.forResult(DocumentSnapshot(id, db.collections[parent]?.get(id)?.let { HashMap(it) }))
    }

    fun set(data: Map<String, Any?>): Task<Void> = synchronized(db) {
        // Values are stored as given, so an Int written here is read back as an Int from data,
        // while Firestore hands whole numbers back as Long; getLong gives the same result either
        // way.
        db.collections.getOrPut(parent) { mutableMapOf() }[id] = HashMap(data)
        Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> = synchronized(db) {
        // Like Firestore, an update needs an existing document.
        val doc = db.collections[parent]?.get(id)
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $parent/$id"))
        // The field name is used as one literal key, where Firestore reads dots in it as a path
        // into nested maps.
        doc[field] = value
        Tasks.forResult(null)
    }

    fun delete(): Task<Void> = synchronized(db) {
        db.collections[parent]?.remove(id)
        Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
