// Stand-in for Firebase Auth (a sign-in service, not served here): a plain in-memory account
// holder with the few members AuthRepository calls. It checks no signature: it takes the user
// from the claims of the Google ID token it is handed (sub, name, email, picture).
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

/**
 * Holds the signed-in user only in memory, so unlike Firebase Auth nothing survives a restart.
 */
class FirebaseUser(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?,
    val isAnonymous: Boolean,
)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    /**
     * Needs the ID token and ignores accessToken, which Firebase accepts alone.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential(requireNotNull(idToken) { "A Google ID token is required" })
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Like the real service, a new listener is told the current state at once. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners += listener }
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) { listeners -= listener }
    }

    /**
     * Returns the user synchronously and throws on failure, where Firebase returns a
     * Task<AuthResult>.
     */
    fun signInWithCredential(credential: AuthCredential): FirebaseUser {
        val parts = credential.idToken.split('.')
        require(parts.size == 3) { "Malformed Google ID token" }
        val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        val user = FirebaseUser(
            uid = claims.getString("sub"),
            displayName = claims.optString("name").ifBlank { null },
            email = claims.optString("email").ifBlank { null },
            photoUrl = claims.optString("picture").ifBlank { null }?.let(Uri::parse),
            isAnonymous = false,
        )
        currentUser = user
        notifyListeners()
        return user
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    private fun notifyListeners() {
        synchronized(listeners) { listeners.toList() }.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
