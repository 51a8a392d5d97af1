/*
 * Stores a long-pressed video as the pending favorite.
 */
package tv.briratec.app.screens

import androidx.compose.runtime.MutableState
import tv.briratec.app.data.model.ApiVideo

private class LongPressFavoriteHandler(
    private val pendingFavoriteVideo: MutableState<ApiVideo?>,
) : (ApiVideo) -> Unit {
    override fun invoke(longPressedVideo: ApiVideo) {
        // A newer long press replaces any pending video not yet handled.
        pendingFavoriteVideo.value = longPressedVideo
    }
}
