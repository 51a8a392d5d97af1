/*
 * Receives player events from JavaScript in a WebView and hands each one to a Kotlin callback. The
 * WebView calls the annotated methods on a background thread, so each method only posts its
 * callback to a main-looper Handler and the UI work runs on the main thread.
 */
package tv.briratec.app.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class YouTubeJavascriptBridge(
    private val onReadyCallback: () -> Unit,
    private val onVideoChangedCallback: (Int) -> Unit,
    private val onErrorCallback: (Int, Int) -> Unit,
    private val onPlaylistFailedCallback: () -> Unit,
    private val onAutoplayBlockedCallback: () -> Unit,
) {
    /**
     * The Handler runs posted tasks in the order they arrive, so callbacks see events in the order
     * the page sent them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onPlayerReady() {
        mainHandler.post(onReadyCallback)
    }

    @JavascriptInterface
    fun onVideoChanged(videoIndex: Int) {
        mainHandler.post {
            onVideoChangedCallback(videoIndex)
        }
    }

    @JavascriptInterface
    fun onPlayerError(errorCode: Int, videoIndex: Int) {
        mainHandler.post {
            onErrorCallback(errorCode, videoIndex)
        }
    }

    @JavascriptInterface
    fun onPlaylistFailed() {
        mainHandler.post(onPlaylistFailedCallback)
    }

    @JavascriptInterface
    fun onAutoplayBlocked() {
        mainHandler.post(onAutoplayBlockedCallback)
    }
}
