package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import tv.briratec.app.ui.theme.WiWiColors

@Composable
private fun TutorialPanel() {
    // List order is grid order and the grid fills two per row, so each pair shares a row:
    // Next/Previous, Seek forward/backward, Play or pause/Return, then Play a video/Quick actions.
    val commands = listOf(
        TutorialCommand(TutorialGlyph.ChevronRight, title = "Next video", subtitle = "Press Right while the Player is open."),
        TutorialCommand(TutorialGlyph.ChevronLeft, title = "Previous video", subtitle = "Press Left while the Player is open."),
        TutorialCommand(TutorialGlyph.ChevronRight, true, "Seek forward", "First 3 steps are 10 seconds, then 1 minute."),
        TutorialCommand(TutorialGlyph.ChevronLeft, true, "Seek backward", "First 3 steps are 10 seconds, then 1 minute."),
        TutorialCommand(TutorialGlyph.Ok, title = "Play or pause", subtitle = "Press the centre button in the Player."),
        TutorialCommand(TutorialGlyph.Back, title = "Return to WiWi", subtitle = "Press Back to close the Player."),
        TutorialCommand(TutorialGlyph.Ok, title = "Play a video", subtitle = "Press OK while a thumbnail is focused."),
        TutorialCommand(TutorialGlyph.MoreDots, true, "Video quick actions", "Long-press a thumbnail for Add to Favorites and more.")
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsPanelTitle(
            title = "Tutorial",
            subtitle = "Learn the most useful WiWi remote-control commands.",
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Keyed on the list, which is rebuilt on every recomposition, so the content lambda is
        // recreated only when the list compares unequal element by element.
        val gridItems = remember(commands) {
            tutorialGridContent(commands)
        }
        // Two-column grid of command cards.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = gridItems,
        )
    }
}

/**
 * Returns the grid content as a lambda instead of emitting items directly, so the caller can
 * remember it.
 */
private fun tutorialGridContent(
    commands: List<TutorialCommand>,
): LazyGridScope.() -> Unit = {
    items(
        items = commands,
        key = { command -> tutorialCommandKey(command) },
    ) { command ->
        TutorialCommandCard(command)
    }
}

private fun tutorialCommandKey(command: TutorialCommand): Any {
    // Glyph alone repeats (ChevronRight, ChevronLeft and Ok each appear twice), so isHold and
    // title are added to make each key unique; the lazy grid rejects duplicate keys.
    return "${command.glyph}-${command.isHold}-${command.title}"
}

@Composable
private fun TutorialCommandCard(command: TutorialCommand) {
    // One shape for every state, shared with the borders, so focus and press never change the
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // onClick is required by this Card; the empty lambda keeps the card focusable for focus and
    // press styling without any action.
    Card(
        onClick = {},
        modifier = Modifier.fillMaxWidth().height(86.dp),
        shape = CardDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
        ),
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface.copy(alpha = 0.72f),
            contentColor = WiWiColors.textPrimary,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = WiWiColors.textPrimary,
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = 1.025f,
            pressedScale = 0.985f,
        ),
        border = CardDefaults.border(
            border = Border(
                BorderStroke(1.dp, WiWiColors.cardBorder.copy(alpha = 0.55f)),
                shape = shape,
            ),
            focusedBorder = Border(
                BorderStroke(2.dp, WiWiColors.blue),
                shape = shape,
            ),
            pressedBorder = Border(
                BorderStroke(2.dp, WiWiColors.textPrimary),
                shape = shape,
            ),
        ),
    ) {
        tutorialCommandCardContent(command)
    }
}
