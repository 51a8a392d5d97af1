/*
 * Shared helpers for the Robolectric UI tests. A JUnit rule runs BackendStub for each test and
 * points WiWiBackend at it, and extension functions on ComposeTestRule read the semantics tree,
 * wait for text or focus, and drive the UI as a remote would. A test declares BackendRule, calls
 * launchApp or showInPlainActivity, then calls waitForScreen before acting, because home loads
 * over the network under a splash. Clicks go through pressOk, which requests focus and sends a
 * DPAD center key, so focus handling is exercised along with the action. pressKey instead sends
 * real KeyEvents through the activity.
 */
package tv.briratec.app

import android.content.ComponentName
import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import tv.briratec.app.data.repository.OnboardingPreferences
import tv.briratec.app.data.repository.WiWiBackend
import tv.briratec.stub.BackendStub

/**
 * Starts the backend stub from stubs/ for one test, points the app at it, and signs out. Requests
 * run on the caller's thread: the compose rule resumes an effect on whatever thread ends its
 * request, where it would recompose apart from the main thread and race the test's reads.
 */
class BackendRule(
    private val dataDir: File = File("stubs/backend/data"),
    private val pairingTtlMillis: Long = 5 * 60_000L,
) : ExternalResource() {
    /**
     * Assigned in before, so reading it outside a running test throws, since it is lateinit.
     */
    lateinit var stub: BackendStub

    /**
     * Signs out first so that a Firebase user left from an earlier test cannot leak in. The app is
     * then pointed at the new server before the test body launches any screen.
     */
    override fun before() {
        FirebaseAuth.getInstance().signOut()
        stub = BackendStub(dataDir, pairingTtlMillis).start()
        WiWiBackend.baseUrl = stub.baseUrl
        WiWiBackend.dispatcher = Dispatchers.Unconfined
    }

    /**
     * ExternalResource runs this after the test whether it passed or failed, so each test's rule
     * starts a fresh server.
     */
    override fun after() = stub.stop()
}

/**
 * A getter, so each access returns the application of the test that is currently running.
 */
val appContext get() = ApplicationProvider.getApplicationContext<android.app.Application>()

fun markOnboardingCompleted() = OnboardingPreferences(appContext).setCompleted()

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Shows one screen alone in a plain activity, which the app's manifest doesn't declare. */
fun showInPlainActivity(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    // Robolectric only launches activities its package manager knows, so ComponentActivity is
    // registered before ActivityScenario starts it.
    shadowOf(appContext.packageManager).addActivityIfNotPresent(ComponentName(appContext, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.textsOnScreen(): List<String> {
    // Depth-first, with each node's own texts before its children's. A node without a Text
    // property adds nothing, but its children are still visited. The unmerged tree keeps texts
    // inside merged clickables reachable.
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }
    return texts(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/**
 * Searches the unmerged tree, so text inside a button that merges its children still matches. With
 * substring set, a partial match counts.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) =
    waitUntil(timeoutMillis) { shows(text, substring) }

/** Waits until home has loaded (rows, error or empty) beneath whatever is on top, and the splash has faded. */
fun ComposeTestRule.waitForScreen(timeoutMillis: Long = 20_000) {
    // Loading text must be gone and one of home's three end states present. The text Advertisement
    // is taken as the sign that rows are shown.
    waitUntil(timeoutMillis) {
        !shows("Loading videos…") &&
            (shows("Advertisement") || shows("Couldn't load videos") || shows("No videos to show yet."))
    }
    // One second on the test clock lets the splash fade run to its end. waitForIdle then composes
    // the frames that fade triggered.
    mainClock.advanceTimeBy(1_000)
    waitForIdle()
}

/**
 * Scrolls the home list (the list after the side menu) row by row: the title of each row, top to
 * bottom, and every text seen on the way.
 */
fun ComposeTestRule.scrollThroughHome(): Pair<List<String>, Set<String>> {
    // Relies on node order: the first node with scroll-to-index is the side menu, so index 1 is
    // home's list.
    val list = onAllNodes(hasScrollToIndexAction())[1]
    // Titles keep their first-seen order. A row stays in view over several scroll steps, so a
    // title already listed is skipped.
    val titles = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    // At most 20 rows are visited. The loop stops early at the first index that cannot be scrolled
    // to, such as one past the last row.
    for (index in 0 until 20) {
        if (runCatching { list.performScrollToIndex(index) }.isFailure) break
        // A row is its title's text followed by its own horizontal list of cards.
        list.fetchSemanticsNode().children
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
            .forEach { if (it !in titles) titles += it }
        // Collects every text on screen at each step, not only this list's. The set drops repeats.
        seen += textsOnScreen()
    }
    return titles to seen
}

/** Waits until the node with the text holds the focus. */
fun ComposeTestRule.waitForFocus(text: String) =
    waitUntil(20_000) { onAllNodes(hasText(text) and isFocused()).fetchSemanticsNodes().isNotEmpty() }

/** Moves focus to the topmost clickable node with the text, as the D-pad would, and presses OK. */
fun ComposeTestRule.click(text: String) {
    val clickable = hasText(text) and hasClickAction()
    // Up to 20 seconds for at least one match to appear before the clock is advanced.
    waitUntil(20_000) { onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty() }
    // Like a user, let the screen settle (its own first focus, its animations) before acting.
    mainClock.advanceTimeBy(500)
    // Topmost means last in tree order. A dialog or overlay composed after home comes later, so
    // its button wins over a same-named node beneath it.
    pressOk(onAllNodes(clickable).onLast())
}

/** Focus alone may already act (the side menu opens what it focuses); OK goes to what stays. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.pressOk(node: SemanticsNodeInteraction) {
    runCatching { node.performScrollTo() } // only a node inside a scrolling container needs it
    // RequestFocus moves focus the way the D-pad would, without sending a key.
    node.performSemanticsAction(SemanticsActions.RequestFocus)
    waitForIdle()
    // If focusing removed the node, fetchSemanticsNode throws. runCatching turns that into
    // skipping the OK press instead of failing.
    if (runCatching { node.fetchSemanticsNode() }.isSuccess) node.performKeyInput { pressKey(Key.DirectionCenter) }
    waitForIdle()
}

/** Scrolls the side menu (the first list on screen) to an entry, focuses it and presses OK. */
fun ComposeTestRule.openFromMenu(text: String) {
    // Scrolls until the entry is composed. onFirst then picks the menu entry rather than a
    // same-named row title that comes later in the tree.
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    pressOk(onAllNodes(hasText(text) and hasClickAction()).onFirst())
}

/** An unsigned Google ID token carrying the claims the sign-in stand-in reads. */
fun googleIdToken(uid: String, name: String, email: String): String {
    // URL-safe base64 without padding or line breaks, the encoding used for JWT parts.
    fun part(json: String) =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    // Header, claims and a fixed literal third part, joined with dots. The claims are sub, name
    // and email.
    return part("""{"alg":"none"}""") + "." +
        part(JSONObject().put("sub", uid).put("name", name).put("email", email).toString()) + ".sig"
}

/** A remote key: down then up, delivered to the focused view as the system would. */
fun ComposeTestRule.pressKey(scenario: ActivityScenario<*>, keyCode: Int, held: Boolean = false) {
    // All events share one down time, as a single physical press does. Their event times step
    // forward from it.
    val downTime = SystemClock.uptimeMillis()
    scenario.onActivity { activity ->
        activity.dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0))
        // With held set, the timeline is: down at 0, repeat 1 at +600 ms carrying FLAG_LONG_PRESS,
        // repeat 2 at +650 ms, then up. Without it, only down and up are sent.
        if (held) {
            // A held key repeats, and the system flags the first repeat as a long press.
            activity.dispatchKeyEvent(
                KeyEvent(downTime, downTime + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS),
            )
            activity.dispatchKeyEvent(KeyEvent(downTime, downTime + 650, KeyEvent.ACTION_DOWN, keyCode, 2))
        }
        // The up event comes 700 ms after the down whether or not the key was held.
        activity.dispatchKeyEvent(KeyEvent(downTime, downTime + 700, KeyEvent.ACTION_UP, keyCode, 0))
    }
    // Lets the UI handle the keys before the caller checks anything.
    waitForIdle()
}
