/*
 * Draws the TV sign-in screen: a header with the logo, a ready message and the selected channel
 * count, then two clickable cards for Google sign-in and guest access. SignInScreen holds one
 * remembered FocusRequester, attaches it to the Google card, and requests focus on it shortly
 * after the screen first appears, so D-pad navigation starts there. Both cards come from
 * SignInOptionCard, which chooses its round leading icon through SignInIcon by icon type. The
 * guest icon is painted on a Canvas by GuestProfileIcon instead of a drawable. Clicks go straight
 * to the caller's callbacks, and the screen keeps no other state.
 */
package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.briratec.app.R
import tv.briratec.app.components.WiWiLogo
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * Used for the header title, card titles, every card content colour and the pressed border, so
 * changing it recolours all of them together.
 */
private val SignInTextColor = WiWiColors.textPrimary
/**
 * Dimmer grey, used only for the one-line card descriptions.
 */
private val SignInDescriptionColor = Color(0xFFA6B0BA)

/**
 * selectedChannelCount is used only as the format argument of channels_ready_count. The two
 * lambdas are passed unchanged to the cards' onClick.
 */
@Composable
fun SignInScreen(
    selectedChannelCount: Int,
    onGoogleSignIn: () -> Unit,
    onGuestContinue: () -> Unit,
) {
    // remember keeps one requester across recompositions. A fresh instance on each recomposition
    // would not be the one the Google card's focusRequester modifier is bound to.
    val googleFocusRequester = remember { FocusRequester() }

    // Let the layout settle before moving focus to the Google card.
    LaunchedEffect(Unit) {
        delay(120)
        // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
        // recomposition. By then the Google card must already carry
        // focusRequester(googleFocusRequester), because requestFocus on an unattached requester
        // throws.
        googleFocusRequester.requestFocus()
    }

    // The outer column is start-aligned with 56dp side padding. The header therefore hugs the left
    // edge, while the card column below overrides alignment for itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 56.dp, top = 26.dp, end = 56.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WiWiLogo(size = 80.dp)
            Spacer(modifier = Modifier.width(22.dp))
            Column(
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(R.string.your_wiwi_is_ready),
                    color = SignInTextColor,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 28.sp
                    ),
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = stringResource(R.string.channels_ready_count, selectedChannelCount),
                    color = WiWiColors.blue,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 19.sp
                    ),
                )
            }
        }

        // Fixed 54dp gap between the header and the cards; the cards are not vertically centred on
        // screen.
        Spacer(modifier = Modifier.height(54.dp))

        // align(CenterHorizontally) applies only to this child, centring a fixed 504dp-wide block
        // that both cards fill through fillMaxWidth.
        Column(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .width(504.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only this card receives the focus requester, so it is the initial focus target. The
            // guest card is reached by moving down from it.
            SignInOptionCard(
                title = stringResource(R.string.continue_with_google),
                description = stringResource(R.string.google_sign_in_description),
                iconType = SignInIconType.Google,
                onClick = onGoogleSignIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(googleFocusRequester),
            )

            Spacer(modifier = Modifier.height(20.dp))

            SignInOptionCard(
                title = stringResource(R.string.continue_as_guest),
                description = stringResource(R.string.guest_sign_in_description),
                iconType = SignInIconType.Guest,
                onClick = onGuestContinue,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The same shape is passed for the normal, focused and pressed states, so focus and press change
 * only colour, scale and border. Card height is fixed at 100dp whatever modifier the caller
 * supplies.
 */
@Composable
private fun SignInOptionCard(
    title: String,
    description: String,
    iconType: SignInIconType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cardShape = RoundedCornerShape(16.dp)
    Card(
        onClick = onClick,
        modifier = modifier.height(100.dp),
        shape = CardDefaults.shape(
            shape = cardShape,
            focusedShape = cardShape,
            pressedShape = cardShape,
        ),
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface,
            contentColor = SignInTextColor,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = SignInTextColor,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = SignInTextColor,
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = WiWiFocusScale.Prominent,
            pressedScale = 0.98f,
        ),
        border = CardDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, WiWiColors.cardBorder),
                shape = cardShape,
            ),
            focusedBorder = Border(
                border = BorderStroke(3.dp, WiWiColors.blue),
                shape = cardShape,
            ),
            pressedBorder = Border(
                border = BorderStroke(3.dp, SignInTextColor),
                shape = cardShape,
            ),
        ),
    ) {
        // The text column takes weight(1f), so it absorbs the space between the icon and the
        // chevron. Long text is cut off by maxLines rather than pushing the chevron out of the
        // card.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SignInIcon(iconType = iconType)
            Spacer(modifier = Modifier.width(20.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                // Title and description are each limited to one line so that both fit inside the
                // fixed 100dp card height.
                Text(
                    text = title,
                    color = SignInTextColor,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 24.sp
                    ),
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = description,
                    color = SignInDescriptionColor,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Light,
                        lineHeight = 18.sp
                    ),
                    maxLines = 1,
                )
            }
            // The chevron is a plain text glyph in the accent blue rather than an icon resource.
            Text(
                text = "›",
                color = WiWiColors.blue,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
            )
        }
    }
}

/**
 * Both branches draw the same 52dp circle and differ only in fill colour and inner content; the
 * Google mark sits on white for contrast.
 */
@Composable
private fun SignInIcon(
    iconType: SignInIconType,
) {
    when (iconType) {
        SignInIconType.Google -> Box(
            modifier = Modifier
                .size(52.dp)
                .background(Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Fit scales the drawable inside 30dp without cropping or changing its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.google_g),
                contentDescription = "Google",
                modifier = Modifier.size(30.dp),
                contentScale = ContentScale.Fit,
            )
        }

        SignInIconType.Guest -> Box(
            modifier = Modifier
                .size(52.dp)
                .background(Color(0xFF162536), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GuestProfileIcon(
                modifier = Modifier.size(31.dp),
            )
        }
    }
}

/**
 * Paints a head circle and rounded shoulders, with every measure a fraction of the canvas size, so
 * the icon scales with whatever size the caller gives it.
 */
@Composable
private fun GuestProfileIcon(
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        val iconColor = Color(0xFF7D8FA2)
        // On a 31-unit square, the head radius is 0.20 × 31 = 6.2, centred at (15.5, 8.99).
        val headRadius = size.minDimension * 0.20f
        drawCircle(
            color = iconColor,
            radius = headRadius,
            center = Offset(
                x = size.width / 2f,
                y = size.height * 0.29f,
            ),
        )
        // On a 31-unit square, the body starts at (5.58, 17.36) and measures 19.84 by 10.54,
        // ending at y 27.9. Its corner radius is 6.82, taken from the width for both axes.
        drawRoundRect(
            color = iconColor,
            topLeft = Offset(
                x = size.width * 0.18f,
                y = size.height * 0.56f,
            ),
            size = Size(
                width = size.width * 0.64f,
                height = size.height * 0.34f,
            ),
            cornerRadius = CornerRadius(
                x = size.width * 0.22f,
                y = size.width * 0.22f,
            ),
        )
    }
}
