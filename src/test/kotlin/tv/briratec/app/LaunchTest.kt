/*
 * Launches MainActivity against BackendStub and checks the first screen once the splash is gone.
 * With onboarding not yet marked done, the tutorial overlay covers a home that has already loaded
 * its rows. Once onboarding is marked done, home shows with no tutorial.
 */
package tv.briratec.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity starts WiWiApp behind the splash, then onboarding or home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class LaunchTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchShowsTheTutorialOverHomeOnceTheSplashIsGone() {
        launchApp().use {
            compose.waitForScreen()
            compose.onNodeWithText("Welcome to WiWi").assertIsDisplayed()
            // Home has loaded the stub's channels beneath the overlay.
            assertTrue(compose.shows("Skopje old bazaar reopens after renovation"))
        }
    }

    @Test
    fun aLaterLaunchGoesStraightToHomeWithTheRegionsRows() {
        markOnboardingCompleted()
        launchApp().use {
            compose.waitForScreen()
            assertFalse(compose.shows("Welcome to WiWi"))
            compose.onNodeWithText("Skopje old bazaar reopens after renovation").assertIsDisplayed()
            val texts = compose.textsOnScreen()
            // Row titles and a video of the TV News row appear on the first screen, before any
            // scrolling.
            assertTrue(texts.containsAll(listOf("Macedonia", "TV News", "Podcasts", "Evening news live")))
        }
    }
}
