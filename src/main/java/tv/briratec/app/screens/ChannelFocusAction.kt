/*
 * Records which home row holds focus when invoked.
 */
package tv.briratec.app.screens

import androidx.compose.runtime.MutableState
import tv.briratec.app.data.model.ApiChannel

/**
 * The index is fixed at construction, so it reports the row's position from when the action was
 * made.
 */
private class ChannelFocusAction(
    private val channel: ApiChannel,
    private val index: Int,
    private val homeFocusedChannelId: MutableState<String?>,
    private val homeFocusedRowIndex: MutableState<Int>,
) : () -> Unit {
    /**
     * Sets the channel id and row index together, so both describe the same focused row.
     */
    override fun invoke() {
        homeFocusedChannelId.value = channel.id
        homeFocusedRowIndex.value = index
    }
}
