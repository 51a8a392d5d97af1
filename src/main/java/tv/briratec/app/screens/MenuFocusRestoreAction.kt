/*
 * Signals that menu focus should be restored by changing a counter.
 */
package tv.briratec.app.screens

import androidx.compose.runtime.MutableState

private class MenuFocusRestoreAction(
    private val menuFocusRestoreTrigger: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The number carries no meaning; each increment is just a change observers react to.
        menuFocusRestoreTrigger.value += 1
    }
}
