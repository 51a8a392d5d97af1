/*
 * Tests PlayerActivity and WiWiPlayerScreen, which play a channel's videos in a WebView page
 * driven by the remote. Helpers find the WebView in the view tree, parse the video ids and start
 * index from the HTML last loaded into it, call the page's AndroidBridge methods as the page
 * itself would, and capture the Intent PlayerActivity.start builds. The tests cover OK on home
 * starting the player at the focused video, bridge callbacks updating the overlay, keys becoming
 * JavaScript calls, and how the queue is built from video URLs.
 */
package tv.briratec.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.player.PlayerActivity
import tv.briratec.app.player.PlayerSession
import tv.briratec.app.screens.WiWiPlayerScreen

/** OK on a video plays its channel in PlayerActivity, driven by the remote. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class PlayerTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun <A : Activity> webViewOf(scenario: ActivityScenario<A>): WebView {
        // Depth-first over the view tree, returning the first WebView found. The !! below throws
        // if the activity has none.
        fun find(view: View): WebView? =
            view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var webView: WebView? = null
        scenario.onActivity { webView = find(it.window.decorView) }
        return webView!!
    }

    /** The video ids and start index that the player page was built with. */
    private fun pagePlaylist(webView: WebView): Pair<List<String>, Int> {
        // Robolectric's shadow keeps the last loadDataWithBaseURL call. The page holds the
        // playlist as JavaScript constants, which the two regexes read.
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The lazy match stops at the first ]; the captured array is then parsed as JSON.
        val ids = JSONArray(Regex("""const wiwiVideoIds =\s*(\[.*?]);""").find(html)!!.groupValues[1])
        val start = Regex("""const wiwiStartIndex =\s*(\d+);""").find(html)!!.groupValues[1].toInt()
        return List(ids.length()) { ids.getString(it) } to start
    }

    private fun callBridge(webView: WebView, method: String, vararg args: Int) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        // The method is found by name alone and called by reflection. single throws if two methods
        // share the name, and the ints are boxed to match the call.
        bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args.toTypedArray())
        compose.waitForIdle()
    }

    private fun playerIntent(title: String, videos: List<ApiVideo>, startIndex: Int): Intent {
        var intent: Intent? = null
        // startActivity is overridden to record the Intent instead of starting anything, so the
        // test can launch it through ActivityScenario.
        PlayerActivity.start(object : ContextWrapper(appContext) {
            override fun startActivity(started: Intent) {
                intent = started
            }
        }, title, videos, startIndex)
        return intent!!
    }

    @Test
    fun okOnTheThirdVideoPlaysTheChannelFromThereAndTheRemoteDrivesThePage() {
        markOnboardingCompleted()
        val intent = launchApp().use { home ->
            compose.waitForScreen()
            // Home focuses the first video; Right twice, then OK.
            compose.waitForFocus("Skopje old bazaar reopens after renovation")
            compose.pressKey(home, KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.pressKey(home, KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.waitForFocus("Mavrovo ski season opens early this year")
            compose.pressKey(home, KeyEvent.KEYCODE_DPAD_CENTER)
            var started: Intent? = null
            home.onActivity { started = shadowOf(it).nextStartedActivity }
            started!!
        }
        ActivityScenario.launch<PlayerActivity>(intent).use { player ->
            compose.waitForText("Loading channel…")
            val webView = webViewOf(player)
            // Four ids from the row, starting at index 2. That is the third video, the one Right
            // twice focused.
            assertEquals(listOf("q7Lm2xKp9Ra", "Vb3nT_8uYcE", "Hx0-Wd4fZgQ", "pR5sJ1kNe_u") to 2, pagePlaylist(webView))

            // The loading text goes away once the page reports ready through the bridge.
            callBridge(webView, "onPlayerReady")
            assertFalse(compose.shows("Loading channel…"))
            compose.onNodeWithText("Macedonia").assertIsDisplayed()
            compose.onNodeWithText("Mavrovo ski season opens early this year").assertIsDisplayed()
            // Index 3 makes the overlay show the fourth video's title.
            callBridge(webView, "onVideoChanged", 3)
            compose.onNodeWithText("Bitola film week draws record crowds").assertIsDisplayed()

            // Each key becomes one JavaScript call. The && means a function the page has not
            // defined yet is simply not called. Right and Media Next both call wiwiNextVideo.
            mapOf(
                KeyEvent.KEYCODE_DPAD_RIGHT to "window.wiwiNextVideo &&\nwindow.wiwiNextVideo();",
                KeyEvent.KEYCODE_DPAD_LEFT to "window.wiwiPreviousVideo &&\nwindow.wiwiPreviousVideo();",
                KeyEvent.KEYCODE_DPAD_CENTER to "window.wiwiTogglePlayPause &&\nwindow.wiwiTogglePlayPause();",
                KeyEvent.KEYCODE_MEDIA_PLAY to "window.wiwiPlay &&\nwindow.wiwiPlay();",
                KeyEvent.KEYCODE_MEDIA_PAUSE to "window.wiwiPause &&\nwindow.wiwiPause();",
                KeyEvent.KEYCODE_MEDIA_NEXT to "window.wiwiNextVideo &&\nwindow.wiwiNextVideo();",
            ).forEach { (key, javascript) ->
                compose.pressKey(player, key)
                assertEquals(javascript, shadowOf(webView).lastEvaluatedJavascript)
            }

            // Back finishes the activity; it is not passed to the page.
            compose.pressKey(player, KeyEvent.KEYCODE_BACK)
            var finishing = false
            player.onActivity { finishing = it.isFinishing }
            assertTrue("Back closes the player", finishing)
        }
    }

    @Test
    fun theQueueKeepsOneEntryPerYouTubeIdAndFallsBackToTheFirstVideo() {
        val a = ApiVideo(title = "A", youtubeUrl = "https://www.youtube.com/watch?v=aaaaaaaaaaa&t=30")
        val noId = ApiVideo(title = "No id", youtubeUrl = "https://example.com/clip/7")
        val b = ApiVideo(title = "B", youtubeUrl = "https://youtu.be/bbbbbbbbbbb?t=5")
        val c = ApiVideo(title = "C", youtubeUrl = "https://www.youtube.com/shorts/ccccccccccc")
        val d = ApiVideo(title = "D", youtubeUrl = "https://www.youtube.com/embed/ddddddddddd")
        // Of six entries, noId has no YouTube id and A again repeats a's id, so both are dropped
        // and four ids remain. Query parameters, youtu.be, shorts and embed URLs all yield the
        // bare id.
        val videos = listOf(a, noId, b, a.copy(title = "A again"), c, d)
        val ids = listOf("aaaaaaaaaaa", "bbbbbbbbbbb", "ccccccccccc", "ddddddddddd")

        // Start 5 is d, which lands at queue index 3 after the two drops.
        ActivityScenario.launch<PlayerActivity>(playerIntent("Mixed", videos, 5)).use {
            assertEquals(ids to 3, pagePlaylist(webViewOf(it)))
        }
        // Start 1 is noId, which is not in the queue, so playback starts at index 0.
        ActivityScenario.launch<PlayerActivity>(playerIntent("Mixed", videos, 1)).use {
            assertEquals(ids to 0, pagePlaylist(webViewOf(it)))
        }
    }

    @Test
    fun aChannelWithNoPlayableVideoOrAFailedPlaylistSaysSo() {
        val noId = ApiVideo(title = "No id", youtubeUrl = "https://example.com/clip/7")
        // A queue with no YouTube id is empty, and the message shows without any bridge call.
        ActivityScenario.launch<PlayerActivity>(playerIntent("Nothing", listOf(noId), 0)).use {
            compose.waitForText("This channel has no playable videos.")
            compose.onNodeWithText("Press Back to return.").assertIsDisplayed()
        }
        val playable = ApiVideo(title = "Playable", youtubeUrl = "https://youtu.be/ppppppppppp")
        ActivityScenario.launch<PlayerActivity>(playerIntent("Some", listOf(playable), 0)).use {
            // A playable queue still ends in the same message once the page reports that its
            // playlist failed.
            callBridge(webViewOf(it), "onPlaylistFailed")
            compose.waitForText("This channel has no playable videos.")
        }
    }

    @Test
    fun aNewSessionReloadsThePageInTheSameLiveWebView() {
        // session is Compose state, so assigning it recomposes WiWiPlayerScreen with the new
        // value.
        var session by mutableStateOf(PlayerSession("One", listOf(ApiVideo(title = "A", youtubeUrl = "https://youtu.be/aaaaaaaaaaa")), 0))
        showInPlainActivity { WiWiPlayerScreen(session, onExitPlayer = {}) }.use { scenario ->
            compose.waitForIdle()
            val webView = webViewOf(scenario)
            session = PlayerSession("Two", listOf(ApiVideo(title = "B", youtubeUrl = "https://youtu.be/bbbbbbbbbbb")), 0)
            compose.waitForIdle()
            // The same WebView instance stays and is not destroyed. Only its loaded page changes
            // to the new playlist.
            assertFalse("the shown WebView stays alive", shadowOf(webView).wasDestroyCalled())
            assertEquals(listOf("bbbbbbbbbbb") to 0, pagePlaylist(webView))
        }
    }
}
