/*
 * Opens a full-screen Compose player for one channel, and builds a YouTube IFrame page that plays
 * a list of video ids. PlayerActivity.start packs the title, the video list as JSON text and a
 * start index into intent extras under the private key constants below. onCreate reads the same
 * keys back into a PlayerSession and hands it to WiWiPlayerScreen. buildWiWiPlayerHtml turns a
 * list of ids into an HTML page. The page's script drives the player either as a YouTube playlist
 * or as a queue it steps through itself, and reports the channel's end by navigating to
 * WIWI_CHANNEL_ENDED_URI.
 */
package tv.briratec.app.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.json.JSONArray
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.screens.WiWiPlayerScreen
import tv.briratec.app.ui.theme.WiWiTvTheme

/** Plays one channel's videos, starting at the one picked on home. Back closes it. */
class PlayerActivity : ComponentActivity() {
    /**
     * Rebuilds the session from the launching intent on every call, including after recreation,
     * because savedInstanceState is not read and the intent extras are what persist. An absent
     * title becomes an empty string and an absent start index becomes 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContent: ComponentActivity sets up its lifecycle and saved-state
        // registry here, and the framework throws if an override skips the super call.
        super.onCreate(savedInstanceState)
        // The video extra is parsed with the org.json JSONArray constructor, which throws
        // JSONException on text that is not a JSON array, so the extra must be the string that
        // start writes; a missing extra reaches listFromJson as null. startIndex is passed as
        // given and PlayerSession clamps it through safeStartIndex, so 7 with three videos gives
        // 2.
        val session = PlayerSession(
            channelTitle = intent.getStringExtra(EXTRA_CHANNEL_TITLE).orEmpty(),
            videos = ApiVideo.listFromJson(intent.getStringExtra(EXTRA_VIDEOS)?.let(::JSONArray)),
            startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0),
        )
        // Installs the Compose hierarchy as the activity's content; the session is built once per
        // onCreate, so every recomposition sees the same instance.
        setContent {
            WiWiTvTheme {
                // finish is passed as a function reference, so the screen decides when the player
                // closes; calling it ends this activity and the task returns to whatever lay
                // beneath it.
                WiWiPlayerScreen(session, onExitPlayer = ::finish)
            }
        }
    }

    companion object {
        /**
         * Pairs with onCreate: each extra written here is read there under the same key, so
         * changing a key or a value type on one side means changing the other. The list becomes
         * JSON text because onCreate parses a string back with JSONArray. That whole text travels
         * inside the launch intent, so its size counts toward the binder transaction limit for
         * starting an activity.
         */
        fun start(context: Context, channelTitle: String, videos: List<ApiVideo>, startIndex: Int) {
            // The intent names PlayerActivity explicitly, so it is delivered only to this class.
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_CHANNEL_TITLE, channelTitle)
                    .putExtra(EXTRA_VIDEOS, ApiVideo.listToJson(videos).toString())
                    .putExtra(EXTRA_START_INDEX, startIndex)
            )
        }
    }
}

/**
 * Base URL with a trailing slash. The page script writes this same text literally as wiwiBaseUrl
 * and passes it as widget_referrer, so the constant and the page are separate copies, and an edit
 * here leaves the page as it was.
 */
private const val WIWI_BASE_URL =
    "https://player.example/"

/**
 * Scheme and host without a trailing slash, the form a web origin takes. The page writes the same
 * text literally as wiwiOrigin for the player's origin parameter, so editing only this constant
 * does not reach the page.
 */
private const val WIWI_ORIGIN =
    "https://player.example"

/**
 * The only constant spliced into the page, where wiwiFinishChannel assigns it to
 * window.location.href. The script does this after the last video ends, after Next on the last
 * index, and after an error on the last index or once every video has failed.
 */
private const val WIWI_CHANNEL_ENDED_URI =
    "wiwi://channel-ended"

private const val TAG =
    "WiWiWebViewPlayer"

/**
 * Read with orEmpty, so an intent without this key still yields a session, only with an empty
 * title.
 */
private const val EXTRA_CHANNEL_TITLE =
    "wiwi_channel_title"

private const val EXTRA_MANAGED_QUEUE =
    "wiwi_managed_queue"

/**
 * Written by start as an Int and read with getIntExtra defaulting to 0; a value stored under this
 * key with another type would also come back as 0.
 */
private const val EXTRA_START_INDEX =
    "wiwi_start_index"

private const val EXTRA_VIDEO_IDS =
    "wiwi_video_ids"

/** The channel's videos as a JSON array, in the form ApiVideo.toJson writes. */
private const val EXTRA_VIDEOS =
    "wiwi_videos"

/**
 * Returns one HTML document built by string templating. The style block stretches the page and the
 * player iframe over the whole viewport on black. The script first defines its state and the
 * window.wiwi entry points, and the IFrame API script tag comes last. That order matters: the API
 * calls the global onYouTubeIframeAPIReady once it has loaded, and only that function creates
 * wiwiPlayer, so every entry point returns early until then. The onReady handler starts playback,
 * either by loading the start video alone or by loading the whole id list as a playlist at
 * startIndex.
 */
private fun buildWiWiPlayerHtml(
    videoIds: List<String>,
    startIndex: Int,
    useManagedQueue: Boolean
): String {
    // org.json writes the ids as a quoted, escaped JSON array, which is also a valid JavaScript
    // array literal for the wiwiVideoIds constant: ids a and b give const wiwiVideoIds =
    // ["a","b"];. startIndex is inserted unchanged. With an empty list, or any start index outside
    // the list, the managed-mode ready handler reads wiwiVideoIds[startIndex] as undefined.
    val videoIdsJson =
        JSONArray(videoIds).toString()

    // Becomes the bare literal for wiwiManagedQueue. When true, the script loads one id at a time
    // with loadVideoById and keeps its own position in wiwiLastKnownIndex; on ENDED it loads the
    // next id at once. When false, it hands the whole list to loadPlaylist and reads the position
    // back with getPlaylistIndex, caching only non-negative numbers. On ENDED it checks again 650
    // ms later and calls nextVideo only if the state is still ENDED at the same index.
    val useManagedQueueJs =
        if (useManagedQueue) "true" else "false"

    // Worked cases for the script with three ids: wiwiNext at index 2 reaches length minus one and
    // navigates to the channel-ended URI, and wiwiFinishSent limits that to one navigation per
    // page; wiwiPrevious at 0 restarts index 0. wiwiSeekBy clamps the target to 0 and, when the
    // duration is a positive finite number, to the duration: at 5 s, -10 gives 0; at 95 s of 100,
    // +60 gives 100. On a player error the index joins wiwiFailedIndexes. An error on the last
    // index, or once every index has failed, ends the channel after 300 ms; otherwise the next
    // video is tried after 450 ms.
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
                    inset: 0;
                    width: 100%;
                    height: 100%;
                    margin: 0;
                    padding: 0;
                    overflow: hidden;
                    background: #000000;
                }

                #player {
                    position: fixed;
                    inset: 0;
                    width: 100vw;
                    height: 100vh;
                    margin: 0;
                    padding: 0;
                    overflow: hidden;
                    background: #000000;
                    transform: translateZ(0);
                }

                #player iframe {
                    position: absolute;
                    inset: 0;
                    width: 100% !important;
                    height: 100% !important;
                    margin: 0;
                    padding: 0;
                    border: 0;
                    background: #000000;
                }
            </style>
        </head>

        <body>
            <div id="player"></div>

            <script>
                const wiwiVideoIds =
                    $videoIdsJson;

                const wiwiStartIndex =
                    $startIndex;

                const wiwiManagedQueue =
                    $useManagedQueueJs;

                const wiwiOrigin =
                    "https://player.example";

                const wiwiBaseUrl =
                    "https://player.example/";

                let wiwiPlayer =
                    null;

                let wiwiFinishSent =
                    false;

                let wiwiLastKnownIndex =
                    wiwiStartIndex;

                const wiwiFailedIndexes =
                    new Set();

                function wiwiFinishChannel() {

                    if (wiwiFinishSent) {
                        return;
                    }

                    wiwiFinishSent =
                        true;

                    window.location.href =
                        "$WIWI_CHANNEL_ENDED_URI";
                }

                function wiwiSafeCurrentIndex() {

                    if (wiwiManagedQueue) {
                        return wiwiLastKnownIndex;
                    }

                    if (!wiwiPlayer) {
                        return wiwiLastKnownIndex;
                    }

                    const currentIndex =
                        wiwiPlayer.getPlaylistIndex();

                    if (
                        typeof currentIndex === "number" &&
                        currentIndex >= 0
                    ) {
                        wiwiLastKnownIndex =
                            currentIndex;
                    }

                    return wiwiLastKnownIndex;
                }

                function wiwiLoadManagedIndex(
                    index
                ) {
                    if (!wiwiPlayer) {
                        return;
                    }

                    if (
                        index < 0 ||
                        index >= wiwiVideoIds.length
                    ) {
                        return;
                    }

                    wiwiLastKnownIndex =
                        index;

                    wiwiPlayer.loadVideoById(
                        wiwiVideoIds[index],
                        0
                    );
                }

                /*
                 * Овие функции ги повикува Android
                 * преку evaluateJavascript().
                 */
                window.wiwiNext =
                    function() {

                        if (!wiwiPlayer) {
                            return;
                        }

                        const currentIndex =
                            wiwiSafeCurrentIndex();

                        if (
                            currentIndex >=
                            wiwiVideoIds.length - 1
                        ) {
                            wiwiFinishChannel();
                            return;
                        }

                        if (wiwiManagedQueue) {
                            wiwiLoadManagedIndex(
                                currentIndex + 1
                            );
                        } else {
                            wiwiPlayer.nextVideo();
                        }
                    };

                window.wiwiPrevious =
                    function() {

                        if (!wiwiPlayer) {
                            return;
                        }

                        const currentIndex =
                            wiwiSafeCurrentIndex();

                        if (currentIndex <= 0) {
                            if (wiwiManagedQueue) {
                                wiwiLoadManagedIndex(0);
                            } else {
                                wiwiPlayer.playVideoAt(0);
                            }

                            return;
                        }

                        if (wiwiManagedQueue) {
                            wiwiLoadManagedIndex(
                                currentIndex - 1
                            );
                        } else {
                            wiwiPlayer.previousVideo();
                        }
                    };

                /*
                 * Премотување во рамките
                 * на тековното видео.
                 */
                window.wiwiSeekBy =
                    function(seconds) {

                        if (!wiwiPlayer) {
                            return;
                        }

                        const currentTime =
                            wiwiPlayer
                                .getCurrentTime();

                        const duration =
                            wiwiPlayer
                                .getDuration();

                        if (
                            typeof currentTime !==
                                "number" ||
                            !isFinite(currentTime)
                        ) {
                            return;
                        }

                        let targetTime =
                            currentTime + seconds;

                        targetTime =
                            Math.max(
                                0,
                                targetTime
                            );

                        if (
                            typeof duration ===
                                "number" &&
                            isFinite(duration) &&
                            duration > 0
                        ) {
                            targetTime =
                                Math.min(
                                    targetTime,
                                    duration
                                );
                        }

                        wiwiPlayer.seekTo(
                            targetTime,
                            true
                        );
                    };

                window.wiwiSeekForward10 =
                    function() {
                        window.wiwiSeekBy(
                            10
                        );
                    };

                window.wiwiSeekBackward10 =
                    function() {
                        window.wiwiSeekBy(
                            -10
                        );
                    };

                window.wiwiSeekForward60 =
                    function() {
                        window.wiwiSeekBy(
                            60
                        );
                    };

                window.wiwiSeekBackward60 =
                    function() {
                        window.wiwiSeekBy(
                            -60
                        );
                    };

                window.wiwiTogglePlayPause =
                    function() {

                        if (!wiwiPlayer) {
                            return;
                        }

                        const state =
                            wiwiPlayer.getPlayerState();

                        if (
                            state ===
                            YT.PlayerState.PLAYING
                        ) {
                            wiwiPlayer.pauseVideo();
                        } else {
                            wiwiPlayer.playVideo();
                        }
                    };

                window.wiwiPlay =
                    function() {

                        if (wiwiPlayer) {
                            wiwiPlayer.playVideo();
                        }
                    };

                window.wiwiPause =
                    function() {

                        if (wiwiPlayer) {
                            wiwiPlayer.pauseVideo();
                        }
                    };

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

                                    fs:
                                        1,

                                    playsinline:
                                        1,

                                    rel:
                                        0,

                                    iv_load_policy:
                                        3,

                                    enablejsapi:
                                        1,

                                    origin:
                                        wiwiOrigin,

                                    widget_referrer:
                                        wiwiBaseUrl
                                },

                                events: {
                                    onReady:
                                        wiwiOnPlayerReady,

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

                function wiwiOnPlayerReady(
                    event
                ) {
                    /*
                     * YouTube internal volume:
                     * максимум 100%.
                     *
                     * Системскиот Android TV volume
                     * останува одделен.
                     */
                    event.target.setVolume(
                        100
                    );

                    event.target.unMute();

                    if (wiwiManagedQueue) {
                        wiwiLastKnownIndex =
                            wiwiStartIndex;

                        event.target.loadVideoById(
                            wiwiVideoIds[
                                wiwiStartIndex
                            ],
                            0
                        );
                    } else {
                        event.target.loadPlaylist(
                            wiwiVideoIds,
                            wiwiStartIndex,
                            0
                        );
                    }

                    /*
                     * Некои WebView верзии ја менуваат
                     * јачината при loadPlaylist().
                     */
                    window.setTimeout(
                        function() {

                            if (wiwiPlayer) {
                                wiwiPlayer.setVolume(
                                    100
                                );

                                wiwiPlayer.unMute();
                            }
                        },
                        800
                    );
                }

                function wiwiOnPlayerStateChange(
                    event
                ) {
                    if (
                        event.data ===
                        YT.PlayerState.PLAYING
                    ) {
                        wiwiSafeCurrentIndex();
                        return;
                    }

                    if (
                        event.data !==
                        YT.PlayerState.ENDED
                    ) {
                        return;
                    }

                    const endedIndex =
                        wiwiSafeCurrentIndex();

                    /*
                     * По последното видео
                     * автоматски назад во WiWi.
                     */
                    if (
                        endedIndex >=
                        wiwiVideoIds.length - 1
                    ) {
                        window.setTimeout(
                            wiwiFinishChannel,
                            250
                        );

                        return;
                    }

                    if (wiwiManagedQueue) {
                        wiwiLoadManagedIndex(
                            endedIndex + 1
                        );

                        return;
                    }

                    /*
                     * YouTube обично сам продолжува.
                     * Ова е резервна проверка ако
                     * конкретниот WebView застане.
                     */
                    window.setTimeout(
                        function() {

                            if (!wiwiPlayer) {
                                return;
                            }

                            const currentState =
                                wiwiPlayer
                                    .getPlayerState();

                            const currentIndex =
                                wiwiSafeCurrentIndex();

                            if (
                                currentState ===
                                    YT.PlayerState.ENDED &&
                                currentIndex ===
                                    endedIndex
                            ) {
                                wiwiPlayer.nextVideo();
                            }
                        },
                        650
                    );
                }

                function wiwiOnPlayerError(
                    event
                ) {
                    const failedIndex =
                        wiwiSafeCurrentIndex();

                    console.error(
                        "YouTube player error: " +
                        event.data +
                        ", index: " +
                        failedIndex
                    );

                    if (failedIndex >= 0) {
                        wiwiFailedIndexes.add(
                            failedIndex
                        );
                    }

                    if (
                        failedIndex >=
                            wiwiVideoIds.length - 1 ||
                        wiwiFailedIndexes.size >=
                            wiwiVideoIds.length
                    ) {
                        window.setTimeout(
                            wiwiFinishChannel,
                            300
                        );

                        return;
                    }

                    window.setTimeout(
                        function() {

                            if (!wiwiPlayer) {
                                return;
                            }

                            if (wiwiManagedQueue) {
                                wiwiLoadManagedIndex(
                                    failedIndex + 1
                                );
                            } else {
                                wiwiPlayer.nextVideo();
                            }
                        },
                        450
                    );
                }

                function wiwiOnAutoplayBlocked() {

                    console.log(
                        "YouTube autoplay was blocked."
                    );

                    if (!wiwiPlayer) {
                        return;
                    }

                    /*
                     * Резервна варијанта:
                     * почнува muted, па го враќа звукот.
                     */
                    wiwiPlayer.setVolume(
                        100
                    );

                    wiwiPlayer.mute();
                    wiwiPlayer.playVideo();

                    window.setTimeout(
                        function() {

                            if (wiwiPlayer) {
                                wiwiPlayer.setVolume(
                                    100
                                );

                                wiwiPlayer.unMute();
                            }
                        },
                        1000
                    );
                }

                window.onerror =
                    function(
                        message,
                        source,
                        line
                    ) {
                        console.error(
                            message +
                            " at " +
                            source +
                            ":" +
                            line
                        );
                    };
            </script>

            <script
                src="https://www.youtube.com/iframe_api">
            </script>
        </body>
        </html>
    """.trimIndent()
}
