/*
 * Drives onboarding from a fresh install against BackendStub. It covers the tutorial pages, Skip
 * to the country list, choosing a country, choosing channels and the sign-in step. Onboarding is
 * never marked done beforehand, so the tutorial shows after waitForScreen. Results are checked
 * both on screen and in ChannelPreferences and OnboardingPreferences, which a later launch reads
 * to skip onboarding and hide rows.
 */
package tv.briratec.app

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.CountryRepository
import tv.briratec.app.data.repository.OnboardingPreferences

/** Tutorial, country, channels and the sign-in choice, as a new user meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class OnboardingTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tutorialStepsForwardAndBackThenGetStartedOpensTheCountryStep() {
        launchApp().use { scenario ->
            compose.waitForScreen()
            compose.click("Next")
            compose.waitForText("Live channels, sorted for you")
            compose.click("Back")
            compose.waitForText("Welcome to WiWi")
            compose.click("Next")
            compose.click("Next")
            compose.waitForText("Save your favourites")
            // The system Back key steps the tutorial back one page, as the Back button does.
            compose.pressKey(scenario, KeyEvent.KEYCODE_BACK)
            compose.waitForText("Live channels, sorted for you")
            compose.click("Next")
            compose.click("Next")
            compose.waitForText("Navigate with ease")
            // On the last page Next is replaced by Get Started.
            assertFalse(compose.shows("Next"))
            compose.click("Get Started")
            compose.waitForText("Choose your country")
        }
    }

    @Test
    fun skipThenPickingACountryOpensTheChannelStepForItsRegion() {
        launchApp().use {
            compose.waitForScreen()
            compose.click("Skip")
            compose.waitForText("Canada")
            val countries = compose.textsOnScreen()
            assertTrue(countries.containsAll(listOf("Macedonia", "Serbia", "Bulgaria", "Canada")))
            // Only active countries are listed.
            assertFalse("inactive countries are not offered", countries.contains("Croatia"))
            compose.click("Serbia")
            compose.waitForText("Choose your channels")
            // Serbia's own channels, grouped under the country first.
            compose.waitForText("Culture")
            // Science, a row on home in the default test region, must not appear for Serbia.
            assertFalse(compose.shows("Science"))
        }
    }

    @Test
    fun countryStepShowsTheBackendsErrorOrTheEmptyMessage() {
        backend.stub.stop()
        // The expected text is the repository's own error for a stopped server. The check
        // therefore holds whatever that message says.
        val error = runBlocking { CountryRepository().getCountries() }.exceptionOrNull()!!.message!!
        launchApp().use {
            compose.waitForScreen()
            compose.click("Skip")
            compose.waitForText(error)
            // The error must not be shown as an empty list.
            assertFalse(compose.shows("No active countries are available."))
        }
    }

    @Test
    fun continueStoresTheUnpickedChannelsAsDisabledAndOpensTheSignInStep() {
        launchApp().use {
            compose.waitForScreen()
            compose.click("Skip")
            compose.click("Macedonia")
            compose.waitForText("Choose your channels")
            // Both country channels start picked: unpick TV News, pick it again, unpick it.
            compose.click("TV News Feed")
            compose.click("TV News Feed")
            compose.click("TV News Feed")
            compose.onNodeWithText("Continue").assertIsEnabled()
            compose.click("Continue")
            // Defaults: the 2 country channels and one of each of the 4 other sections, less TV News.
            compose.waitForText("5 channels ready to watch")
            val disabled = ChannelPreferences(appContext).disabledChannelIds("mk")
            // The region offers 11 channels and 5 stay picked, so 6 are stored as disabled under
            // key "mk". tv-news is among them, and local is not.
            assertEquals(11 - 5, disabled.size)
            assertTrue("tv-news" in disabled)
            assertFalse("local" in disabled)
            // Continue on the channel step already marks onboarding complete, before any sign-in
            // choice.
            assertTrue(OnboardingPreferences(appContext).isCompleted())
            compose.onNodeWithText("Continue with Google").assertIsDisplayed()
        }
    }

    @Test
    fun continueAsGuestShowsHomeWithoutTheDisabledChannelsAndALaterLaunchSkipsOnboarding() {
        launchApp().use {
            compose.waitForScreen()
            compose.click("Skip")
            compose.click("Macedonia")
            compose.click("TV News Feed")
            compose.click("Continue")
            compose.click("Continue as guest")
            // Waits for the sign-in step to close before reading home.
            compose.waitUntil { !compose.shows("Continue as guest") }
            assertTrue(compose.shows("Skopje old bazaar reopens after renovation"))
            assertFalse("the unpicked channel's row is hidden", compose.shows("Evening news live"))
        }
        // A second launch reads the stored flag and the disabled channels, so the tutorial and the
        // TV News row both stay hidden.
        launchApp().use {
            compose.waitForScreen()
            assertFalse(compose.shows("Welcome to WiWi"))
            assertFalse(compose.shows("Evening news live"))
        }
    }
}
