/*
 * Hosts a YouTube playlist player inside a Compose layout by embedding a WebView that runs the
 * YouTube IFrame Player API and forwarding the page's player events to Kotlin callbacks. The video
 * IDs are cleaned and the start index is clamped. Both go into generated HTML, which is loaded
 * under a fixed https origin that matches the origin given to the player. Page scripts call the
 * "AndroidBridge" object, whose callbacks always read the newest lambdas passed in. The controller
 * holds the WebView only while the bridge is registered, and the WebView itself is torn down last,
 * once nothing else can reach it.
 */
package tv.briratec.app.player

import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray

// Origin passed to the YouTube player and base URL of the loaded player HTML.
private const val WIWI_APP_ORIGIN = "https://player.example"
private const val WIWI_BASE_URL = "$WIWI_APP_ORIGIN/"

/**
 * A WebView-based YouTube IFrame player composable.
 *
 * The YouTube IFrame API is loaded as a script, a YT.Player instance is
 * constructed inside #player and the playlist is started with loadPlaylist.
 * Player events are reported back through the "AndroidBridge" interface.
 */
@Composable
fun YouTubePlayerView(
    videoIds: List<String>,
    startIndex: Int,
    controller: YouTubePlayerController,
    modifier: Modifier = Modifier,
    onPlayerReady: () -> Unit = {},
    onVideoChanged: (Int) -> Unit = {},
    onPlayerError: (errorCode: Int, failedIndex: Int) -> Unit = { _, _ -> },
    onPlaylistFailed: () -> Unit = {},
    onAutoplayBlocked: () -> Unit = {}
) {
    // Keys the remembered WebView below, so a new Context produces a fresh WebView, and the old
    // one is destroyed by its DisposableEffect.
    val context = LocalContext.current

    // Each callback is wrapped so the remembered bridge, which is built once without keys, still
    // calls the lambdas from the latest recomposition instead of those from the first.
    val latestOnPlayerReady by rememberUpdatedState(onPlayerReady)
    val latestOnVideoChanged by rememberUpdatedState(onVideoChanged)
    val latestOnPlayerError by rememberUpdatedState(onPlayerError)
    val latestOnPlaylistFailed by rememberUpdatedState(onPlaylistFailed)
    val latestOnAutoplayBlocked by rememberUpdatedState(onAutoplayBlocked)

    // Trims entries, drops blank ones and removes duplicates while keeping first-seen order. For
    // example, [" a ", "", "a", "b"] becomes ["a", "b"].
    val cleanVideoIds = remember(videoIds) {
        // Prevent blank YouTube IDs from ever reaching WebView.
        videoIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    // The start index applies to the cleaned list, so dropped or repeated entries shift positions.
    // With ["", "x", "y"] and startIndex 1, the cleaned list is ["x", "y"] and index 1 selects
    // "y". Indexes reported to onVideoChanged and onPlayerError also refer to the cleaned list.
    val safeStartIndex = if (cleanVideoIds.isEmpty()) {
        0
    } else {
        // The index is clamped into the valid range, so with two videos a startIndex of 5 becomes
        // 1 and -3 becomes 0.
        startIndex.coerceIn(0, cleanVideoIds.lastIndex)
    }

    // The bridge is remembered without keys, so the same instance stays registered across
    // recompositions. Only the lambdas it reads change.
    val javascriptBridge = remember {
        // The page calls it as AndroidBridge.
        YouTubeJavascriptBridge(
            onReadyCallback = {
                latestOnPlayerReady()
            },
            onVideoChangedCallback = { index ->
                latestOnVideoChanged(index)
            },
            onErrorCallback = { errorCode, failedIndex ->
                latestOnPlayerError(errorCode, failedIndex)
            },
            onPlaylistFailedCallback = {
                latestOnPlaylistFailed()
            },
            onAutoplayBlockedCallback = {
                latestOnAutoplayBlocked()
            }
        )
    }

    // The WebView is created outside AndroidView's factory, so the effects below can attach, load
    // and destroy the same instance that the factory hands back.
    val webView = remember(context) {
        WebView(context).apply {
            // Transparent background.
            setBackgroundColor(Color.TRANSPARENT)
            // The safe call skips this step when the view has no background drawable.
            background?.alpha = 0

            setLayerType(View.LAYER_TYPE_NONE, null)

            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            isFocusable = true
            isFocusableInTouchMode = true

            // Keeps browser behavior inside the app.
            webViewClient = WebViewClient()
            webChromeClient = WebChromeClient()

            // The generated page depends on script to load the IFrame API, and the player uses DOM
            // storage, so both must stay enabled.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true

            settings.loadsImagesAutomatically = true

            // Allows autoplay without a user gesture.
            settings.mediaPlaybackRequiresUserGesture = false

            // The page cannot open popups or extra windows on its own, so navigation stays in this
            // single WebView.
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)

            // Desktop-like player layout.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true

            // The page is loaded from a string and needs no file or content provider URLs.
            settings.allowFileAccess = false
            settings.allowContentAccess = false

            // The page has an https base URL, so any plain http subresource is refused.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    // Keyed on the WebView alone: a new controller must not destroy the WebView still shown.
    // Declared before the effect below, so it is disposed after it, once the controller is
    // detached; destroy() must stay last, because no WebView call is allowed after it.
    DisposableEffect(webView) {
        // The steps run in a fixed order. Loading stops, then the page is swapped for a blank one
        // so its scripts and media stop, then history and child views are cleared before destroy.
        onDispose {
            // Tear down the WebView.
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroy()
        }
    }

    // The effect re-runs when the WebView, controller or bridge changes. The old controller is
    // detached and the interface removed before the new pair is registered.
    DisposableEffect(webView, controller, javascriptBridge) {
        // Objects added with addJavascriptInterface become visible to the page only on its next
        // load. The HTML load in the LaunchedEffect below depends on this registration.
        webView.addJavascriptInterface(
            javascriptBridge,
            "AndroidBridge"
        )

        controller.attach(webView)

        // The controller is detached first so it cannot call into the WebView once it is
        // destroyed.
        onDispose {
            // This step undoes attach for the same WebView instance the controller was given.
            controller.detach(webView)

            webView.removeJavascriptInterface("AndroidBridge")
        }
    }

    // The effect re-runs when the cleaned IDs or the clamped index change, and each run reloads
    // the whole page. That resets all script state, such as the failed-index set and the
    // first-playback flag.
    LaunchedEffect(
        webView,
        cleanVideoIds,
        safeStartIndex
    ) {
        // With nothing to play, the current page is replaced with a blank one. onPlaylistFailed is
        // then reported directly, with no player error before it.
        if (cleanVideoIds.isEmpty()) {
            webView.loadUrl("about:blank")
            latestOnPlaylistFailed()
            return@LaunchedEffect
        }

        val html = buildYouTubePlayerHtml(
            videoIds = cleanVideoIds,
            startIndex = safeStartIndex
        )

        // The base URL gives the inline page the https origin the player expects. A null history
        // URL leaves no real entry to navigate back to.
        webView.loadDataWithBaseURL(
            WIWI_BASE_URL,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    // factory only returns the already-built WebView. The update block runs again on
    // recomposition.
    AndroidView(
        modifier = modifier,
        factory = {
            webView
        },
        update = { wv ->
            // Keep the WebView without an extra layer.
            if (wv.layerType != View.LAYER_TYPE_NONE) {
                // This restores LAYER_TYPE_NONE if anything changed the layer type after creation,
                // and then forces a redraw.
                wv.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            wv.invalidate()
        }
    )
}

/**
 * The page script works as follows. It injects the IFrame API script, and when the API calls
 * onYouTubeIframeAPIReady, it builds a YT.Player in #player. When the player is ready, it loads
 * the whole playlist at the start index at 0 seconds and turns on looping, so the list wraps after
 * the last video. The first PLAYING state calls AndroidBridge.onPlayerReady, so "ready" means
 * playback began rather than the API loading. Every PLAYING state, including a resume after pause,
 * reports the current index through onVideoChanged, so the same index can repeat.
 */
private fun buildYouTubePlayerHtml(
    videoIds: List<String>,
    startIndex: Int
): String {
    // JSONArray turns the IDs into a quoted, escaped JavaScript array literal that is inserted
    // into the script as is. On ENDED, the script waits 700 ms and calls nextVideo only if the
    // player is still ENDED at the same index, so it does not skip twice when the player has
    // already advanced. If autoplay is blocked, it reports this, mutes, starts playback and
    // unmutes after 1200 ms. On an error, it reports the code and index. Code 153 ends the
    // playlist at once. Otherwise, each distinct failed index is recorded, and -1 is not recorded.
    // Once the set is as large as the list, the playlist has failed, and until then the script
    // skips ahead after 450 ms. For example, with three videos, failures at 0, then 2, then 2
    // again, skip each time. A failure at 1 then brings the set to three, which reports
    // onPlaylistFailed and stops skipping. The window.wiwi functions expose next, previous, play,
    // pause and toggle for script calls from outside. Each one does nothing until the player
    // exists.
    val videoIdsJson = JSONArray(videoIds).toString()

    // No iframe is rendered in HTML; the IFrame Player API creates the
    // player and starts the playlist with loadPlaylist(...).
    //
    // Player events and errors are reported back to Kotlin through AndroidBridge.
    return """
        <!DOCTYPE html>

        <html>
        <head>
            <meta charset="utf-8">

            <meta
                name="viewport"
                content="
                    width=device-width,
                    height=device-height,
                    initial-scale=1.0,
                    maximum-scale=1.0,
                    user-scalable=no
                "
            >

            <meta
                name="referrer"
                content="strict-origin-when-cross-origin"
            >

            <style>
                html,
                body {
                    position: fixed;
                    top: 0;
                    left: 0;
                    width: 100%;
                    height: 100%;
                    margin: 0;
                    padding: 0;
                    overflow: hidden;
                    background: transparent;
                }

                #player {
                    position: fixed;
                    top: 0;
                    left: 0;
                    width: 100vw;
                    height: 100vh;
                    margin: 0;
                    padding: 0;
                    background: transparent;
                }

                #player iframe {
                    position: absolute;
                    top: 0;
                    left: 0;
                    width: 100% !important;
                    height: 100% !important;
                    border: 0;
                    background: transparent;
                }
            </style>
        </head>

        <body>
            <div id="player"></div>

            <script>
                const wiwiVideoIds =
                    ${videoIdsJson};

                const wiwiStartIndex =
                    ${startIndex};

                const wiwiOrigin =
                    "$WIWI_APP_ORIGIN";

                let wiwiPlayer = null;

                let wiwiPlaybackStarted =
                    false;

                const wiwiFailedIndexes =
                    new Set();

                const youtubeApiScript =
                    document.createElement(
                        "script"
                    );

                youtubeApiScript.src =
                    "https://www.youtube.com/iframe_api";

                const firstScript =
                    document.getElementsByTagName(
                        "script"
                    )[0];

                firstScript.parentNode.insertBefore(
                    youtubeApiScript,
                    firstScript
                );

                function onYouTubeIframeAPIReady() {

                    wiwiPlayer =
                        new YT.Player(
                            "player",
                            {
                                width:
                                    "100%",

                                height:
                                    "100%",

                                playerVars: {
                                    autoplay:
                                        1,

                                    controls:
                                        1,

                                    rel:
                                        0,

                                    fs:
                                        1,

                                    playsinline:
                                        1,

                                    iv_load_policy:
                                        3,

                                    modestbranding:
                                        1,

                                    enablejsapi:
                                        1,

                                    origin:
                                        wiwiOrigin
                                },

                                events: {
                                    onReady:
                                        wiwiOnPlayerApiReady,

                                    onStateChange:
                                        wiwiOnPlayerStateChange,

                                    onError:
                                        wiwiOnPlayerError,

                                    onAutoplayBlocked:
                                        wiwiOnAutoplayBlocked
                                }
                            }
                        );
                }

                function wiwiOnPlayerApiReady(
                    event
                ) {
                    event.target.loadPlaylist(
                        wiwiVideoIds,
                        wiwiStartIndex,
                        0
                    );

                    event.target.setLoop(
                        true
                    );
                }

                function wiwiOnPlayerStateChange(
                    event
                ) {
                    if (
                        event.data ===
                        YT.PlayerState.PLAYING
                    ) {
                        const currentIndex =
                            wiwiPlayer
                                .getPlaylistIndex();

                        if (!wiwiPlaybackStarted) {
                            wiwiPlaybackStarted =
                                true;

                            AndroidBridge
                                .onPlayerReady();
                        }

                        if (currentIndex >= 0) {
                            AndroidBridge
                                .onVideoChanged(
                                    currentIndex
                                );
                        }
                    }

                    if (
                        event.data ===
                        YT.PlayerState.ENDED
                    ) {
                        const endedIndex =
                            wiwiPlayer
                                .getPlaylistIndex();

                        window.setTimeout(
                            function() {
                                const stillEnded =
                                    wiwiPlayer
                                        .getPlayerState() ===
                                    YT.PlayerState.ENDED;

                                const sameIndex =
                                    wiwiPlayer
                                        .getPlaylistIndex() ===
                                    endedIndex;

                                if (
                                    stillEnded &&
                                    sameIndex
                                ) {
                                    wiwiPlayer
                                        .nextVideo();
                                }
                            },
                            700
                        );
                    }
                }

                function wiwiOnAutoplayBlocked() {

                    AndroidBridge
                        .onAutoplayBlocked();

                    if (wiwiPlayer) {

                        wiwiPlayer.mute();

                        wiwiPlayer.playVideo();

                        window.setTimeout(
                            function() {
                                if (wiwiPlayer) {
                                    wiwiPlayer
                                        .unMute();
                                }
                            },
                            1200
                        );
                    }
                }

                function wiwiOnPlayerError(
                    event
                ) {
                    const failedIndex =
                        wiwiPlayer
                            ? wiwiPlayer
                                .getPlaylistIndex()
                            : -1;

                    AndroidBridge.onPlayerError(
                        event.data,
                        failedIndex
                    );

                    if (event.data === 153) {

                        AndroidBridge
                            .onPlaylistFailed();

                        return;
                    }

                    if (failedIndex >= 0) {
                        wiwiFailedIndexes.add(
                            failedIndex
                        );
                    }

                    if (
                        wiwiFailedIndexes.size >=
                        wiwiVideoIds.length
                    ) {
                        AndroidBridge
                            .onPlaylistFailed();

                        return;
                    }

                    window.setTimeout(
                        function() {
                            if (wiwiPlayer) {
                                wiwiPlayer
                                    .nextVideo();
                            }
                        },
                        450
                    );
                }

                window.wiwiNextVideo =
                    function() {
                        if (wiwiPlayer) {
                            wiwiPlayer.nextVideo();
                        }
                    };

                window.wiwiPreviousVideo =
                    function() {
                        if (wiwiPlayer) {
                            wiwiPlayer
                                .previousVideo();
                        }
                    };

                window.wiwiTogglePlayPause =
                    function() {
                        if (!wiwiPlayer) {
                            return;
                        }

                        const playerState =
                            wiwiPlayer
                                .getPlayerState();

                        if (
                            playerState ===
                            YT.PlayerState.PLAYING
                        ) {
                            wiwiPlayer
                                .pauseVideo();
                        } else {
                            wiwiPlayer
                                .playVideo();
                        }
                    };

                window.wiwiPlay =
                    function() {
                        if (wiwiPlayer) {
                            wiwiPlayer
                                .playVideo();
                        }
                    };

                window.wiwiPause =
                    function() {
                        if (wiwiPlayer) {
                            wiwiPlayer
                                .pauseVideo();
                        }
                    };
            </script>
        </body>
        </html>
    """.trimIndent()
}
