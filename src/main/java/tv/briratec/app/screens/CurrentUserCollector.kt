/*
 * Copies each emitted user, including null, into shared Compose state, so anything reading that
 * state sees the flow's latest value.
 */
package tv.briratec.app.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.FlowCollector

private class CurrentUserCollector(
    private val currentUser: MutableState<FirebaseUser?>,
) : FlowCollector<FirebaseUser?> {
    override suspend fun emit(user: FirebaseUser?) {
        currentUser.value = user
    }
}
