package tv.briratec.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

// No-op callbacks used by SettingsScreen.
private fun noOpStringAction1(it: String) {}

private fun noOpStringAction2(it: String) {}

private fun noOpAction1() {}

private fun noOpAction2() {}

private fun noOpAction3() {}

private fun getShowCountryScreen(showCountryScreen: MutableState<Boolean>): Boolean = showCountryScreen.value

private fun setShowCountryScreen(showCountryScreen: MutableState<Boolean>, value: Boolean) {
    showCountryScreen.value = value
}

private fun closeCountryScreen(showCountryScreen: MutableState<Boolean>) {
    setShowCountryScreen(showCountryScreen, false)
}

private fun selectCountry(
    onCountrySelected: (WiWiCountry) -> Unit,
    showCountryScreen: MutableState<Boolean>,
    country: WiWiCountry
) {
    // The caller gets the country before the country screen is hidden; if the callback throws, the
    // screen stays open.
    onCountrySelected(country)
    setShowCountryScreen(showCountryScreen, false)
}

private fun onBackPressed(onBack: () -> Unit) {
    onBack()
}

private fun getSelectedSection(selectedSection: MutableState<SettingsSection>): SettingsSection = selectedSection.value

private fun setSelectedSection(selectedSection: MutableState<SettingsSection>, value: SettingsSection) {
    selectedSection.value = value
}

private fun getShowClearFavoritesConfirm(showClearFavoritesConfirm: MutableState<Boolean>): Boolean = showClearFavoritesConfirm.value

private fun setShowClearFavoritesConfirm(showClearFavoritesConfirm: MutableState<Boolean>, value: Boolean) {
    showClearFavoritesConfirm.value = value
}

private fun onBackClicked(onBack: () -> Unit) {
    onBack()
}

// The sign-out entry starts sign-in while nobody is signed in.
private fun onSectionClick(
    isSignOutSection: Boolean,
    isSignedIn: Boolean,
    onSignInClick: () -> Unit,
    section: SettingsSection,
    selectedSection: MutableState<SettingsSection>
) {
    // Sign-in leaves the selected section unchanged, so the screen stays where it was.
    if (isSignOutSection && !isSignedIn) {
        onSignInClick()
    } else {
        setSelectedSection(selectedSection, section)
    }
}

private fun openCountryScreen(showCountryScreen: MutableState<Boolean>) {
    setShowCountryScreen(showCountryScreen, true)
}

// The last selected channel cannot be deselected.
private fun toggleChannel(
    selectedChannelIds: Set<String>,
    onToggleChannel: (String) -> Unit,
    channelId: String
) {
    // A channel already in the set is toggled off only while at least one other stays selected;
    // with one left, the call is skipped without notice. Channels not in the set are always
    // forwarded, so an empty set still accepts a first pick.
    if (channelId in selectedChannelIds) {
        if (selectedChannelIds.size > 1) {
            onToggleChannel(channelId)
        }
    } else {
        onToggleChannel(channelId)
    }
}

private fun requestClearFavorites(
    showClearFavoritesConfirm: MutableState<Boolean>
) {
    setShowClearFavoritesConfirm(showClearFavoritesConfirm, true)
}

private fun confirmClearFavorites(
    onClearFavorites: () -> Unit,
    showClearFavoritesConfirm: MutableState<Boolean>
) {
    // Clearing runs before the dialog closes; if it throws, the confirmation stays visible.
    onClearFavorites()
    setShowClearFavoritesConfirm(showClearFavoritesConfirm, false)
}

private fun dismissClearFavorites(showClearFavoritesConfirm: MutableState<Boolean>) {
    setShowClearFavoritesConfirm(showClearFavoritesConfirm, false)
}

@Composable
private fun ContinueToWiWiCard(onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Starts unfocused, so the first frame uses the blue content colour until a focus event
    // arrives.
    val isFocused = remember { mutableStateOf(false) }
    // Text and glyph take their colour from this tracked focus, not from the card's
    // focusedContentColor, so it must match the card: background when focused, blue otherwise.
    val contentColor = if (isContinueCardFocused(isFocused)) WiWiColors.background else WiWiColors.blue
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .onFocusChanged { setContinueCardFocused(isFocused, it.isFocused) },
        shape = CardDefaults.shape(shape, shape, shape),
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface.copy(alpha = 0.62f),
            contentColor = WiWiColors.blue,
            focusedContainerColor = WiWiColors.blue,
            focusedContentColor = WiWiColors.background,
            pressedContainerColor = WiWiColors.blue.copy(alpha = 0.8f),
            pressedContentColor = WiWiColors.background
        ),
        scale = CardDefaults.scale(focusedScale = 1.035f, pressedScale = 0.985f),
        border = CardDefaults.border(
            Border(BorderStroke(0.dp, Color.Transparent), shape = shape),
            Border(BorderStroke(0.dp, Color.Transparent), shape = shape),
            Border(BorderStroke(0.dp, Color.Transparent), shape = shape)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 17.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Drawn with the same colour as the label, so both switch together on focus.
            Canvas(Modifier.size(21.dp)) { drawContinueToWiWiGlyph(contentColor, this) }
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Back to WiWi",
                style = wiWiMenuTextStyle.copy(fontSize = 16.sp, fontWeight = FontWeight.Light, lineHeight = 20.sp),
                color = contentColor
            )
        }
    }
}

private fun isContinueCardFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun setContinueCardFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}
