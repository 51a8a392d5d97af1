/*
 * Runs MainActivity against BackendStub's default data to check home. It covers which rows appear
 * and in what order, the error and empty states, side-menu navigation, and adding, removing and
 * clearing favorites. Each test marks onboarding done so home opens without the tutorial, and
 * waits for the screen before acting. Preferences are written before launch to set up disabled
 * channels, disabled podcasts or saved favorites, and are read back afterwards to check what the
 * UI stored.
 */
package tv.briratec.app

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.data.repository.PodcastPreferences
import tv.briratec.stub.BackendStub
import tv.briratec.app.data.repository.WiWiBackend

/** Home's rows and side menu, favorites, and clearing them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class HomeTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A fresh directory, deleted after the test, holds the data for the empty-backend case.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** Picks Favorites in the side menu, which scrolls home to its row, the last one. */
    private fun favoritesRowShows(text: String): Boolean {
        // Choosing Favorites scrolls home so its row is composed. The last Favorites text in tree
        // order is that row's title.
        compose.openFromMenu("Favorites")
        val rowTop = compose.onAllNodesWithText("Favorites").onLast().fetchSemanticsNode().boundsInRoot.top
        // Only matches lower on screen than the row title count, so the same video in an earlier
        // row does not count.
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.top > rowTop }
    }

    @Test
    fun homeShowsOneRowPerChannelInTheCodesOrderWithoutDisabledChannelsOrPodcasts() {
        markOnboardingCompleted()
        // Both preferences are stored under the region key "mk", which is the one home reads here.
        ChannelPreferences(appContext).saveDisabledChannelIds("mk", setOf("technology"))
        PodcastPreferences(appContext).saveDisabledPodcastNames("mk", setOf("history hour"))
        launchApp().use {
            compose.waitForScreen()
            // The first 8 server channels less the disabled one, then Science by its category's
            // sortOrder, then Culture, which has no category; Travel has no videos; Favorites last.
            val (titles, texts) = compose.scrollThroughHome()
            assertEquals(
                listOf("Macedonia", "TV News", "Podcasts", "Sport", "World", "Business", "Music", "Science", "Culture", "Favorites"),
                titles,
            )
            assertFalse("a disabled podcast's videos are filtered", texts.contains("The lost cities of the Balkans"))
            // The highlights title shares its YouTube id with an earlier video, so only the first
            // title for that id stays.
            assertFalse("repeats of a YouTube id are dropped", texts.contains("Handball: Vardar win the derby (highlights)"))
            assertTrue(texts.contains("Handball: Vardar win the derby"))
            assertTrue(texts.containsAll(listOf("Why phones keep getting bigger", "Home networks made simple")))
        }
    }

    @Test
    fun homeShowsTheLoadErrorOrNoVideos() {
        markOnboardingCompleted()
        // With the server stopped before launch, every request fails and home shows its error
        // state.
        backend.stub.stop()
        launchApp().use {
            compose.waitForScreen()
            compose.onNodeWithText("Couldn't load videos").assertIsDisplayed()
            compose.onNodeWithText("Watch your channel").assertIsDisplayed()
        }
        val empty = folder.newFolder()
        // Only countries.json is copied. The other data the default directory holds is absent, and
        // home reports that no videos exist.
        File("stubs/backend/data/countries.json").copyTo(File(empty, "countries.json"))
        val emptyBackend = BackendStub(empty).start()
        // The rule stops only its own server, so this one is stopped by hand at the end.
        WiWiBackend.baseUrl = emptyBackend.baseUrl
        launchApp().use {
            compose.waitForScreen()
            compose.onNodeWithText("No videos to show yet.").assertIsDisplayed()
        }
        emptyBackend.stop()
    }

    @Test
    fun theSideMenuScrollsToRowsAndOpensPagesAndSettings() {
        markOnboardingCompleted()
        launchApp().use {
            compose.waitForScreen()
            compose.openFromMenu("Culture")
            compose.onNodeWithText("Icons of the medieval monasteries").assertIsDisplayed()
            compose.openFromMenu("Favorites")
            compose.onAllNodesWithText("Favorites").onLast().assertIsDisplayed()
            // Travel has no videos, so no row: it opens as its own page.
            compose.openFromMenu("Travel")
            compose.waitForText("No videos to show yet.")
            // Two matches: the menu entry and one more on the page that opened.
            assertEquals(2, compose.onAllNodesWithText("Travel").fetchSemanticsNodes().size)
            compose.openFromMenu("News & World")
            compose.waitForText("Storm season ends in the Atlantic")
            // A video from another channel's row is absent, which shows the page is the channel's
            // own and not home.
            assertFalse(compose.shows("Evening news live"))
            compose.openFromMenu("Settings")
            compose.waitForText("Back to WiWi")
        }
    }

    @Test
    fun holdingOkOnAVideoAddsOrRemovesItFromFavorites() {
        markOnboardingCompleted()
        val first = "Skopje old bazaar reopens after renovation"
        launchApp().use { scenario ->
            compose.waitForScreen()
            // Home focuses its first video; holding OK asks first.
            compose.waitForFocus(first)
            // Holding OK opens a dialog that asks first. Cancel leaves the stored favorites empty.
            compose.pressKey(scenario, KeyEvent.KEYCODE_DPAD_CENTER, held = true)
            compose.waitForText("Add to Favorites")
            compose.click("Cancel")
            assertTrue(FavoritesPreferences(appContext).favorites.isEmpty())
            // A short OK a moment later plays the video: the earlier hold is not counted again.
            compose.waitForFocus(first)
            // Advances the uptime clock that pressKey stamps events with, so this press's down
            // time is a second after the held one.
            SystemClock.sleep(1_000)
            compose.pressKey(scenario, KeyEvent.KEYCODE_DPAD_CENTER)
            assertFalse(compose.shows("Add to Favorites"))
            // Playing starts another activity. Robolectric records the start instead of launching
            // it.
            scenario.onActivity { assertNotNull(shadowOf(it).nextStartedActivity) }
            compose.pressKey(scenario, KeyEvent.KEYCODE_DPAD_CENTER, held = true)
            compose.click("Add to Favorites")
            // The video is saved in FavoritesPreferences, which the second launch below reads
            // back.
            assertEquals(listOf(first), FavoritesPreferences(appContext).favorites.map { it.title })
        }
        launchApp().use { scenario ->
            compose.waitForScreen()
            assertTrue("kept after a relaunch", favoritesRowShows(first))
            compose.openFromMenu("Macedonia")
            // Right from the menu moves into the first row.
            compose.pressKey(scenario, KeyEvent.KEYCODE_DPAD_RIGHT)
            compose.waitForFocus(first)
            compose.pressKey(scenario, KeyEvent.KEYCODE_DPAD_CENTER, held = true)
            compose.waitForText("Remove from Favorites")
            // The dialog's title says Remove from Favorites while its button says Remove. click
            // matches the button by text plus click action.
            compose.click("Remove")
            assertTrue(FavoritesPreferences(appContext).favorites.isEmpty())
            assertFalse(favoritesRowShows(first))
        }
    }

    @Test
    fun clearFavoritesAsksThenEmptiesTheFavorites() {
        markOnboardingCompleted()
        // Two favorites are saved before launch, so Settings counts 2 in its texts.
        FavoritesPreferences(appContext).addFavorite(ApiVideo(title = "Saved one", youtubeUrl = "https://youtu.be/SavedOne001"))
        FavoritesPreferences(appContext).addFavorite(ApiVideo(title = "Saved two", youtubeUrl = "https://youtu.be/SavedTwo002"))
        launchApp().use {
            compose.waitForScreen()
            compose.openFromMenu("Settings")
            // Clear Favorites is clicked three times: the Settings entry, the button on its page,
            // then the confirm in the dialog. click takes the last match each time, which is the
            // newest one.
            compose.click("Clear Favorites")
            compose.waitForText("You have 2 videos saved in My Favorites.")
            compose.click("Clear Favorites")
            compose.waitForText("Remove all 2 videos from Favorites? This can't be undone.")
            compose.click("Clear Favorites")
            compose.waitForText("You haven't saved any videos yet.")
            assertTrue(FavoritesPreferences(appContext).favorites.isEmpty())
            // Once nothing is saved, the last Clear Favorites node is disabled.
            compose.onAllNodesWithText("Clear Favorites").onLast().assertIsNotEnabled()
            compose.click("Back to WiWi")
            compose.openFromMenu("Favorites")
            assertFalse(compose.shows("Saved one"))
        }
    }
}
