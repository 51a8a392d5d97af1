/*
 * Renders ChannelSelectionScreen alone in a plain activity with a fixed channel list and fixed
 * categories. It checks the grouping into sections, the default picks and the minimum of three.
 * show builds the screen once per test, before any reading or clicking. The confirmed ids come
 * back through the onContinue callback, which runs only when Continue is pressed.
 */
package tv.briratec.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.screens.ChannelSelectionScreen

/** The rules the channel step rests on: grouping, default picks and the minimum of 3. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class ChannelSelectionRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun show(categories: List<ApiChannelCategory> = this.categories, onContinue: (Set<String>) -> Unit = {}) {
        showInPlainActivity {
            ChannelSelectionScreen(onContinue = onContinue, channels = channels, categories = categories, countryDisplayName = "Testland")
        }
    }

    /**
     * Ids differ from the category lists in case and spacing ("Home" against " home ", "ace"
     * against "ACE"). The expected grouping therefore shows that matching trims and ignores case.
     * bee is in no category, so it lands under Other.
     */
    private val channels = listOf(
        WiWiChannel("zed", "Zed News"),
        WiWiChannel("Home", "Home TV"),
        WiWiChannel("ace", "Ace Sport"),
        WiWiChannel("bee", "Bee Film"),
    )
    /**
     * The country category's own title never shows; Testland heads it, and it comes first despite
     * its third value of 9. Alpha precedes Zeta although Zeta's third value is lower. "missing"
     * matches no channel, so Nothing here stays hidden.
     */
    private val categories = listOf(
        ApiChannelCategory("z", "Zeta", 1, listOf("zed")),
        ApiChannelCategory("country", "ignored", 9, listOf(" home ")),
        ApiChannelCategory("a", "Alpha", 2, listOf("ACE")),
        ApiChannelCategory("none", "Nothing here", 0, listOf("missing")),
    )

    @Test
    fun sectionsPutTheCountryFirstThenTitlesThenOtherAndEverySingleSectionIsPicked() {
        var confirmed: Set<String>? = null
        show { confirmed = it }
        // The grid composes what is in view: read it, scroll to its end, read again.
        val texts = LinkedHashSet(compose.textsOnScreen())
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bee Film"))
        texts += compose.textsOnScreen()
        // Filtering to the known names checks their order and also that Nothing here and ignored
        // never appear.
        assertEquals(
            listOf("Testland", "Home TV", "Alpha", "Ace Sport", "Zeta", "Zed News", "Other", "Bee Film"),
            texts.filter { it in setOf("Testland", "Home TV", "Alpha", "Ace Sport", "Zeta", "Zed News", "Other", "Bee Film", "Nothing here", "ignored") },
        )
        compose.click("Continue")
        // Every section holds a single channel, so all four start picked. Their ids come back
        // exactly as the channels spell them.
        assertEquals(setOf("zed", "Home", "ace", "bee"), confirmed)
    }

    @Test
    fun fewerThanThreePicksShowTheWarningAndDisableContinue() {
        show()
        assertFalse(compose.shows("Select at least 3 channels to continue."))
        // Starting from four picks, one unpick leaves 3, which is still enough. Ace leaves 2,
        // which shows the warning. Picking Ace again returns to 3.
        compose.click("Home TV")
        compose.onNodeWithText("Continue").assertIsEnabled()
        compose.click("Ace Sport")
        compose.waitForText("Select at least 3 channels to continue.")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.click("Ace Sport")
        compose.onNodeWithText("Continue").assertIsEnabled()
        assertFalse(compose.shows("Select at least 3 channels to continue."))
    }

    @Test
    fun aChannelInTwoCategoriesShowsInBoth() {
        // Ace is in both categories, so the same channel is composed once in each section.
        show(listOf(ApiChannelCategory("a", "Alpha", 1, listOf("ace")), ApiChannelCategory("b", "Beta", 2, listOf("ace"))))
        assertEquals(2, compose.onAllNodesWithText("Ace Sport").fetchSemanticsNodes().size)
    }
}
