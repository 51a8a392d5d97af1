/*
 * Tracks the Firebase user and signs the TV in through QR pairing. The calls must run in order.
 * startPairing opens a pairing and returns its code and QR payload. observePairingDoc polls that
 * code until it reports Completed with a Google ID token. signInWithGoogleIdToken turns the token
 * into a Firebase sign-in. finishPairing then closes the code on the backend. All account state
 * lives in the shared FirebaseAuth instance.
 */
package tv.briratec.app.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * The signed-in account, and the QR pairing that signs the TV in: the TV opens a pairing on the
 * backend, the phone completes it with a Google ID token, and the TV signs in with that token.
 */
class AuthRepository(private val auth: FirebaseAuth = FirebaseAuth.getInstance()) {

    /** code is typed on the phone; qrPayload is what the QR code holds. */
    data class PairingSession(val code: String, val qrPayload: String)

    sealed interface PairingDocState {
        data object Pending : PairingDocState
        data class Completed(val googleIdToken: String) : PairingDocState
        data object Expired : PairingDocState
        data class Error(val message: String) : PairingDocState
    }

    fun getCurrentUser(): FirebaseUser? = auth.currentUser

    /**
     * Each collector registers its own listener, and awaitClose removes it when collection is
     * cancelled, so no listener outlives its flow.
     */
    fun observeCurrentUser(): Flow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    fun signOut() = auth.signOut()

    /**
     * A missing code or qrPayload makes getString throw inside the request, and getOrThrow
     * rethrows that failure to the caller.
     */
    suspend fun startPairing(): PairingSession =
        WiWiBackend.request("POST", "pairing") { json ->
            PairingSession(code = json.getString("code"), qrPayload = json.getString("qrPayload"))
        }.getOrThrow()

    /**
     * Polls the pairing until the phone completes it, emitting each change of state. A failed
     * read is an Error state and polling goes on.
     */
    fun observePairingDoc(code: String): Flow<PairingDocState> = flow {
        // Only Completed ends the loop. Pending, Expired and Error keep polling every two seconds
        // until the collector cancels. distinctUntilChanged lets a run of Pending answers, or
        // repeated errors with the same message, through only once.
        while (true) {
            val state = WiWiBackend.request("GET", "pairing/${WiWiBackend.encode(code)}") { json ->
                when (json.getString("state")) {
                    "completed" -> PairingDocState.Completed(json.getString("googleIdToken"))
                    "expired" -> PairingDocState.Expired
                    else -> PairingDocState.Pending
                }
            }.getOrElse { PairingDocState.Error(it.message ?: "Pairing failed") }
            emit(state)
            if (state is PairingDocState.Completed) break
            delay(PAIRING_POLL_MILLIS)
        }
    }.distinctUntilChanged()

    /**
     * The credential carries only the ID token, because the access token argument is null.
     */
    suspend fun signInWithGoogleIdToken(idToken: String): FirebaseUser =
        auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))

    /** Closes the pairing once the TV is signed in, so the code can't be used again. */
    suspend fun finishPairing(code: String) {
        // The answer body is ignored, and a failed request is rethrown to the caller.
        WiWiBackend.request("POST", "pairing/${WiWiBackend.encode(code)}/finish") {}.getOrThrow()
    }

    private companion object {
        /**
         * The wait between pairing reads, 2 seconds.
         */
        const val PAIRING_POLL_MILLIS = 2_000L
    }
}
