/*
 * Compose for TV pieces for the favorites feature: a static banner with a hint on how to add
 * favorites, a dialog confirming adding or removing one video, and a dialog confirming clearing
 * all favorites. Both dialogs share one layout: a 320.dp rounded panel with a title, a subtitle
 * and two stacked buttons built by the private WiWiPopupButton. Each dialog moves focus to its
 * confirm button once, when it first appears. The caller owns all state, and the dialogs only
 * report a choice through onConfirm or onDismiss, so the caller must stop composing a dialog to
 * close it.
 */
package tv.briratec.app.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle

/**
 * Purely static and not focusable. The caller's modifier comes first in the chain, so any size or
 * padding it sets sits outside the clip and background.
 */
@Composable
fun WiWiFavoritesEmptyBanner(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(WiWiColors.surface)
            .padding(horizontal = 24.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Long press on any video to add to Favorites",
            color = WiWiColors.mutedText,
            textAlign = TextAlign.Center,
            style = WiWiTextStyle.statusBody
        )
    }
}

/**
 * One onConfirm serves both cases, so the caller decides between adding and removing from its own
 * state. isFavorite only switches the wording of the title and the confirm button.
 */
@Composable
fun WiWiFavoriteConfirmDialog(
    videoTitle: String,
    isFavorite: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // remember keeps one requester across recompositions, so the effect below and the
    // focusRequester modifier on the confirm button point at the same object.
    val confirmFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the dialog enters composition, not on each recomposition,
    // so focus is not pulled back to confirm after the user moves to Cancel. runCatching absorbs
    // the exception requestFocus throws if the requester is not yet attached to a node.
    LaunchedEffect(Unit) {
        runCatching { confirmFocusRequester.requestFocus() }
    }

    // Turning off the platform default width lets the Column's fixed 320.dp width apply. Back or
    // an outside tap reaches onDismiss, the same as Cancel.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(
            modifier = Modifier
                .width(320.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(WiWiColors.surface)
                .padding(20.dp)
        ) {
            Text(
                text = if (isFavorite) "Remove from Favorites" else "Add to Favorites",
                color = WiWiColors.white,
                style = WiWiTextStyle.cardTitle.copy(fontSize = 16.sp, lineHeight = 20.sp)
            )

            Spacer(Modifier.height(6.dp))

            // A long title is cut to one line with an ellipsis, which keeps the panel the same
            // height for every video.
            Text(
                text = videoTitle,
                color = WiWiColors.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = WiWiTextStyle.cardMeta.copy(fontWeight = FontWeight.Normal)
            )

            Spacer(Modifier.height(16.dp))

            // The confirm button comes first and gets the initial focus. Cancel sits 8.dp below it
            // and is reached with D-pad down.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WiWiPopupButton(
                    text = if (isFavorite) "Remove" else "Add to Favorites",
                    onClick = onConfirm,
                    modifier = Modifier.focusRequester(confirmFocusRequester)
                )
                WiWiPopupButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    emphasized = false
                )
            }
        }
    }
}

/**
 * favoritesCount only feeds the message text. It is not checked, so 0 produces "Remove all 0
 * videos".
 */
@Composable
fun WiWiClearFavoritesDialog(
    favoritesCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val confirmFocusRequester = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        runCatching { confirmFocusRequester.requestFocus() }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Column(
            modifier = Modifier
                .width(320.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(WiWiColors.surface)
                .padding(20.dp)
        ) {
            Text(
                text = "Clear Favorites",
                color = WiWiColors.white,
                style = WiWiTextStyle.cardTitle.copy(fontSize = 16.sp, lineHeight = 20.sp)
            )

            Spacer(Modifier.height(6.dp))

            // Plural example: a count of 1 gives "Remove all 1 video from Favorites?", and 3 gives
            // "3 videos". With up to three lines and no overflow setting, any longer text is
            // clipped.
            Text(
                text = "Remove all $favoritesCount video${if (favoritesCount == 1) "" else "s"} from Favorites? This can't be undone.",
                color = WiWiColors.mutedText,
                maxLines = 3,
                style = WiWiTextStyle.cardMeta.copy(fontWeight = FontWeight.Normal)
            )

            Spacer(Modifier.height(16.dp))

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                WiWiPopupButton(
                    text = "Clear Favorites",
                    onClick = onConfirm,
                    modifier = Modifier.focusRequester(confirmFocusRequester)
                )
                WiWiPopupButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    emphasized = false
                )
            }
        }
    }
}

/**
 * emphasized = true gives the filled accent look meant for the primary action. false gives a
 * transparent, muted button that only fills in when focused or pressed.
 */
@Composable
private fun WiWiPopupButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = true
) {
    // One shape is shared by every state and by both borders, so corners don't change on focus and
    // the border outline matches the container.
    val shape = RoundedCornerShape(10.dp)

    // At rest the scale is 1.0f, and the button grows to the compact focus scale when focused. The
    // border is 1.dp when unfocused, tinted blue or card-colored by emphasis. When focused it is
    // always a 2.dp white ring, so both button kinds show the same focus cue.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp),
        scale = ButtonDefaults.scale(
            scale = 1.0f,
            focusedScale = WiWiFocusScale.Compact,
            pressedScale = WiWiFocusScale.Pressed
        ),
        shape = ButtonDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape
        ),
        colors = if (emphasized) {
            ButtonDefaults.colors(
                containerColor = WiWiColors.selectedSurface,
                contentColor = WiWiColors.white,
                focusedContainerColor = WiWiColors.blue,
                focusedContentColor = WiWiColors.white,
                pressedContainerColor = WiWiColors.blue.copy(alpha = 0.82f),
                pressedContentColor = WiWiColors.white
            )
        } else {
            // The secondary style takes no background until it is focused or pressed, so Cancel
            // reads as less important beside the filled confirm button.
            ButtonDefaults.colors(
                containerColor = Color.Transparent,
                contentColor = WiWiColors.mutedText,
                focusedContainerColor = WiWiColors.focusSurface,
                focusedContentColor = WiWiColors.white,
                pressedContainerColor = WiWiColors.focusSurface,
                pressedContentColor = WiWiColors.white
            )
        },
        border = ButtonDefaults.border(
            border = Border(
                border = BorderStroke(
                    1.dp,
                    if (emphasized) WiWiColors.blue.copy(alpha = 0.5f) else WiWiColors.cardBorder
                ),
                shape = shape
            ),
            focusedBorder = Border(
                border = BorderStroke(2.dp, WiWiColors.white),
                shape = shape
            )
        ),
        contentPadding = PaddingValues(horizontal = 12.dp)
    ) {
        // The label sets no color of its own, so it uses the button's per-state content color, for
        // example muted text on an unfocused Cancel and white on focus.
        Text(
            text = text,
            style = WiWiTextStyle.cardTitle.copy(fontSize = 13.sp)
        )
    }
}
