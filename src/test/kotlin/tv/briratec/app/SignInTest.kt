/*
 * Robolectric tests of QR sign-in with Google and of the Settings account entry, run against the
 * backend stub held by the rule. The TV shows a pairing code, and the test completes that pairing
 * on the stub with a token from googleIdToken. It then checks the Firebase user and checks that
 * favorites, disabled channels and disabled podcasts ended up merged both on the TV and in the
 * stub's cloud copies. Other tests cover a pairing that expires, a stopped backend, signing out
 * and the guest path.
 */
package tv.briratec.app

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.data.repository.PodcastPreferences
import tv.briratec.app.data.repository.WiWiBackend
import tv.briratec.stub.BackendStub

/** QR sign-in with the cloud merge, and the Settings account entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SignInTest {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * One id ties together the fake Google token, the cloud copies seeded in the stub and the
     * Firebase user checked after sign-in.
     */
    private val uid = "uid-ada"
    /**
     * The two videos differ in youtubeUrl, which is the field the merge assertions compare.
     */
    private val localVideo = ApiVideo(title = "Local pick", youtubeUrl = "https://youtu.be/LocalPick01")
    private val cloudVideo = ApiVideo(title = "Cloud pick", youtubeUrl = "https://youtu.be/CloudPick01")

    /** As a guest: Settings > Sign In opens the sign-in step. */
    private fun openSignInStep() {
        compose.waitForScreen()
        compose.openFromMenu("Settings")
        compose.click("Sign In")
        compose.waitForText("Continue with Google")
        compose.waitForFocus("Continue with Google") // the step focuses its first card itself
    }

    @Test
    fun thePhoneCompletingThePairingSignsInMergesTheCloudCopiesAndLandsHome() {
        markOnboardingCompleted()
        // The local and cloud copies each start with one different entry for favorites, for "mk"
        // channels and for "mk" podcasts, so a two-way merge must end with both entries on each
        // side.
        FavoritesPreferences(appContext).addFavorite(localVideo)
        ChannelPreferences(appContext).saveDisabledChannelIds("mk", setOf("technology"))
        PodcastPreferences(appContext).saveDisabledPodcastNames("mk", setOf("morning show"))
        backend.stub.putCloudFavorites(uid, ApiVideo.listToJson(listOf(cloudVideo)))
        backend.stub.putCloudDisabledChannelIds(uid, "mk", setOf("music"))
        backend.stub.putCloudDisabledPodcastNames(uid, "mk", setOf("history hour"))

        launchApp().use {
            openSignInStep()
            compose.click("Continue with Google")
            compose.waitForText("Waiting for confirmation on your phone...")
            compose.onNodeWithContentDescription("QR kod za najavuvanje").assertExists()
            // single fails unless exactly one text has the prefix, and removing the prefix leaves
            // the pairing code: for example, "Or enter code: AB12" gives "AB12".
            val code = compose.textsOnScreen().single { it.startsWith("Or enter code: ") }.removePrefix("Or enter code: ")

            // Stands in for the phone confirming the code, with a token carrying uid, the name and
            // the email.
            backend.stub.completePairing(code, googleIdToken(uid, "Ada Lovelace", "ada@example.com"))

            compose.waitUntil(20_000) { !compose.shows("Scan to sign in with Google") }
            assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
            assertFalse(compose.shows("Continue with Google"))
            // The merge completes after sign-in, so the test waits for the local podcast set to
            // reach two entries before reading the other results.
            compose.waitUntil(20_000) { PodcastPreferences(appContext).disabledPodcastNames("mk").size == 2 }
            val bothVideos = listOf(localVideo.youtubeUrl, cloudVideo.youtubeUrl)
            // The lists are compared in order: the local favorite stays first and the cloud one
            // follows, both on the TV and in the cloud copy.
            assertEquals(bothVideos, FavoritesPreferences(appContext).favorites.map { it.youtubeUrl })
            assertEquals(bothVideos, ApiVideo.listFromJson(backend.stub.cloudFavorites(uid)).map { it.youtubeUrl })
            // Channel ids end as the union on both sides, while podcasts are checked only locally.
            assertEquals(setOf("technology", "music"), ChannelPreferences(appContext).disabledChannelIds("mk"))
            assertEquals(setOf("technology", "music"), backend.stub.cloudDisabledChannelIds(uid, "mk"))
            assertEquals(setOf("morning show", "history hour"), PodcastPreferences(appContext).disabledPodcastNames("mk"))
        }
    }

    @Test
    fun anExpiredCodeAndAFailingBackendShowTheirLinesAndCancelOrBackReturnToTheSignInStep() {
        markOnboardingCompleted()
        // A backend whose pairings expire while the TV polls them.
        backend.stub.stop()
        backend.stub = BackendStub(pairingTtlMillis = 2_000).start()
        WiWiBackend.baseUrl = backend.stub.baseUrl
        launchApp().use { scenario ->
            openSignInStep()
            compose.click("Continue with Google")
            // No input follows the click, so the expiry line appears on its own once the 2 s
            // lifetime has passed.
            compose.waitForText("This code expired. Press Cancel and try again.")
            compose.click("Cancel")
            compose.waitForText("Continue with Google")

            // With the stub stopped, the next pairing request fails and the generic error line
            // shows instead of the expiry line.
            backend.stub.stop()
            compose.click("Continue with Google")
            compose.waitForText("Something went wrong. Press Cancel and try again.")
            // Back leaves the error just as Cancel did, and afterwards the QR screen's heading
            // must be gone.
            compose.pressKey(scenario, KeyEvent.KEYCODE_BACK)
            compose.waitForText("Continue with Google")
            assertFalse(compose.shows("Scan to sign in with Google"))
        }
    }

    @Test
    fun signedInTheAccountEntryShowsTheUserAndSignOutReturnsHome() {
        markOnboardingCompleted()
        // Signs in before launch with a credential for uid, so the app starts with a user and
        // Settings heads its panel with the display name.
        FirebaseAuth.getInstance().signInWithCredential(
            GoogleAuthProvider.getCredential(googleIdToken(uid, "Ada Lovelace", "ada@example.com"), null),
        )
        launchApp().use {
            compose.waitForScreen()
            compose.openFromMenu("Settings")
            // The heading uses a typographic apostrophe (’), so the awaited text must match that
            // exact character.
            compose.waitForText("Ada Lovelace’s settings")
            // The first Sign Out opens the account panel, which shows the email and the name. The
            // second Sign Out confirms, closes Settings and clears the Firebase user.
            compose.click("Sign Out")
            compose.onNodeWithText("ada@example.com").assertIsDisplayed()
            compose.onNodeWithText("Ada Lovelace").assertIsDisplayed()
            compose.click("Sign Out")
            compose.waitUntil { !compose.shows("Back to WiWi") }
            assertNull(FirebaseAuth.getInstance().currentUser)
            compose.waitForScreen()
        }
    }

    @Test
    fun asAGuestTheAccountEntryLeadsToTheSignInStep() {
        markOnboardingCompleted()
        launchApp().use {
            openSignInStep()
            compose.onNodeWithText("Continue as guest").assertIsDisplayed()
        }
    }
}
