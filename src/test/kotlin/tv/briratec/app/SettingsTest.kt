/*
 * Robolectric UI tests that drive the Settings panels on a 960x540 dp screen. The empty Compose
 * rule launches no activity itself, so each test opens the app with launchApp and closes it
 * through use. Every test calls markOnboardingCompleted before launching so that the app opens as
 * a returning user, and then reaches Settings through openSettings. The tests cover three things:
 * a region change that reloads home, channel and podcast choices that are stored per region code
 * in ChannelPreferences and PodcastPreferences and hidden from home, and the text of the remaining
 * panels.
 */
package tv.briratec.app

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.PodcastPreferences

/** The Settings panels, opened from the home side menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SettingsTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the first screen, opens Settings from the side menu and then waits for "Back to
     * WiWi". The tests treat that line as the sign that Settings is open, so its absence later
     * means Settings has closed.
     */
    private fun openSettings() {
        compose.waitForScreen()
        compose.openFromMenu("Settings")
        compose.waitForText("Back to WiWi")
    }

    @Test
    fun changingTheRegionReloadsHomeWithThatRegionsChannels() {
        markOnboardingCompleted()
        launchApp().use { scenario ->
            openSettings()
            compose.onNodeWithText("Current content region").assertIsDisplayed()
            compose.click("Change region")
            compose.waitForText("Choose your country")
            // Back from the picker must return to Settings without changing the region, and the
            // next wait confirms this before the picker is opened again.
            compose.pressKey(scenario, KeyEvent.KEYCODE_BACK)
            compose.waitForText("Current content region")
            compose.click("Change region")
            // A new region closes the picker and Settings: home reloads for it.
            compose.click("Serbia")
            compose.waitForScreen()
            assertFalse(compose.shows("Back to WiWi"))
            val (titles, texts) = compose.scrollThroughHome()
            // The rows are compared in home order: the region's own row comes first and Favorites
            // comes last.
            assertEquals(listOf("Serbia", "TV News", "Podcasts", "Sport", "Culture", "Favorites"), titles)
            // A Serbian story is present and a Macedonian one is absent, which shows that home was
            // rebuilt for the new region rather than keeping the old rows.
            assertTrue(texts.contains("Belgrade riverside park opens to the public"))
            assertFalse(texts.contains("Skopje old bazaar reopens after renovation"))
        }
    }

    @Test
    fun myChannelsAndMyPodcastsHideWhatIsUntickedPerRegion() {
        markOnboardingCompleted()
        launchApp().use {
            openSettings()
            compose.click("My Channels")
            val count = "11 channels selected. Choose the channels shown on your Home screen."
            // Once the categories have loaded, the country's own group comes first and "Other" last.
            compose.waitUntil(20_000) { compose.textsOnScreen().let { it.getOrNull(it.indexOf(count) + 1) == "Macedonia" } }
            // The list composes only the rows near the viewport, so it is scrolled until the
            // "Other" heading exists before the texts are read.
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Other"))
            // takeLastWhile keeps the texts after the last "Other", which are the channels listed
            // under that group.
            assertTrue(compose.textsOnScreen().takeLastWhile { it != "Other" }.containsAll(listOf("Culture", "Podcasts", "Technology")))
            compose.click("Technology")
            compose.waitForText("10 channels selected. Choose the channels shown on your Home screen.")
            // Unticking is stored under the current region code only: "mk" gains the lowercase id,
            // while "rs" stays empty.
            assertEquals(setOf("technology"), ChannelPreferences(appContext).disabledChannelIds("mk"))
            assertTrue(ChannelPreferences(appContext).disabledChannelIds("rs").isEmpty())

            compose.click("My Podcasts")
            compose.waitForText("3 of 3 podcasts selected. Choose the podcasts shown in your Podcasts channel.")
            compose.click("History Hour")
            compose.waitForText("2 of 3 podcasts selected. Choose the podcasts shown in your Podcasts channel.")
            // Podcasts are keyed by lowercase name per region, so "History Hour" is stored as
            // "history hour" under "mk".
            assertEquals(setOf("history hour"), PodcastPreferences(appContext).disabledPodcastNames("mk"))

            compose.click("Back to WiWi")
            compose.waitForScreen()
            val (titles, texts) = compose.scrollThroughHome()
            // Back on home, the unticked channel has no row of its own, and the two texts check
            // what the podcast choice left on screen.
            assertFalse(titles.contains("Technology"))
            assertTrue(texts.contains("Why phones keep getting bigger"))
            assertFalse(texts.contains("The lost cities of the Balkans"))
        }
    }

    /**
     * Each panel opens inside Settings, and the awaited line after each click is how the switch to
     * that panel is confirmed.
     */
    @Test
    fun languageTutorialLegalAndAboutPanelsShowTheirContent() {
        markOnboardingCompleted()
        launchApp().use {
            openSettings()
            compose.click("Language")
            compose.waitForText("Follow region")
            compose.onNodeWithText("Use the language of Macedonia.").assertIsDisplayed()
            compose.click("Follow region")
            compose.onNodeWithText("English").assertIsDisplayed()
            compose.click("Tutorial")
            compose.waitForText("Learn the most useful WiWi remote-control commands.")
            compose.onNodeWithText("Press Right while the Player is open.").assertIsDisplayed()
            compose.click("Privacy Policy")
            compose.waitForText("What stays on this TV")
            compose.click("Terms of Service")
            compose.waitForText("The service")
            compose.click("About WiWi")
            compose.waitForText("The story behind the app.")
        }
    }
}
