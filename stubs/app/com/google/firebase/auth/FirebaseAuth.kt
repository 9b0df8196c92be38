// Stand-in for Firebase Authentication (not served): an in-memory account store with the members
// the app calls. Passwords are checked for real; results are completed gms Tasks, so await() works.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val key = email.trim().lowercase()
        when {
            !key.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) ->
                Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."))
            password.length < 6 ->
                Tasks.forException(FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid."))
            key in accounts ->
                Tasks.forException(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use."))
            else -> {
                // Unlike Firebase, which leaves the display name of a new email account null, this
                // stub sets it to the part of the address before '@'.
                val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""), key, key.substringBefore('@'))
                accounts[key] = Account(user, password)
                currentUser = user
                Tasks.forResult(AuthResult(user))
            }
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        val account = accounts[email.trim().lowercase()]
        when {
            account == null ->
                Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record for this email."))
            account.password != password ->
                Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."))
            else -> {
                currentUser = account.user
                Tasks.forResult(AuthResult(account.user))
            }
        }
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
