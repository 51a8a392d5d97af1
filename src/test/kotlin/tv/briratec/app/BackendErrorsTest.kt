/*
 * Calls the repositories directly against BackendStub with input the server rejects. It checks
 * that the failure carries the server's own message text: a blank region for channels, and an
 * unknown code for pairing, where the first value the flow emits is an Error state.
 */
package tv.briratec.app

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.briratec.app.data.repository.AuthRepository
import tv.briratec.app.data.repository.ChannelRepository

/** An error answer reaches the screens with the backend's own message. */
@RunWith(RobolectricTestRunner::class)
class BackendErrorsTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun errorAnswersCarryTheBackendsMessage() = runBlocking {
        assertEquals("region is required", ChannelRepository().getChannels(" ").exceptionOrNull()?.message)
        assertEquals(
            AuthRepository.PairingDocState.Error("unknown pairing code"),
            AuthRepository().observePairingDoc("NOCODE").first(),
        )
    }
}
