/*
 * Sends playback commands to the player page in the WebView that is currently attached. Each
 * command is a JavaScript snippet that is posted to the WebView's own thread and evaluated there.
 * Commands issued while no WebView is attached are dropped.
 */
package tv.briratec.app.player

import android.webkit.WebView

class YouTubePlayerController {
    private var webView: WebView? = null

    internal fun attach(newWebView: WebView) {
        webView = newWebView
    }

    internal fun detach(oldWebView: WebView) {
        // Clears only when the same WebView is passed, so a late detach of an old view cannot
        // unhook a newer one.
        if (webView == oldWebView) {
            webView = null
        }
    }

    fun nextVideo() {
        // The && guard makes the call do nothing if the page has not defined that function yet.
        runJavascript("window.wiwiNextVideo &&\nwindow.wiwiNextVideo();")
    }

    fun previousVideo() {
        runJavascript("window.wiwiPreviousVideo &&\nwindow.wiwiPreviousVideo();")
    }

    fun togglePlayPause() {
        runJavascript("window.wiwiTogglePlayPause &&\nwindow.wiwiTogglePlayPause();")
    }

    fun play() {
        runJavascript("window.wiwiPlay &&\nwindow.wiwiPlay();")
    }

    fun pause() {
        runJavascript("window.wiwiPause &&\nwindow.wiwiPause();")
    }

    private fun runJavascript(javascript: String) {
        // Captured in a local so that a detach after posting does not change which view runs the
        // script.
        val currentWebView = webView ?: return
        currentWebView.post {
            currentWebView.evaluateJavascript(javascript, null)
        }
    }
}
