/*
 * Renders a remote-driven settings screen as two panes: a scrolling menu of SettingsSection
 * entries on the left, and on the right the panel for whichever entry was last chosen. Stored data
 * comes in as parameters and every change goes out through callbacks, so the screen keeps only UI
 * state: the chosen section, whether the country picker has taken over the whole screen, and
 * whether the clear-favorites dialog is open. The My Channels and My Podcasts panels load their
 * own lists from a ChannelRepository, keyed by the selected country's region code, and rebuild
 * their grids when that code changes. The tutorial panel draws its remote-key icons with Canvas
 * helpers that place every line and circle as a fraction of the canvas size.
 */
package tv.briratec.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.delay
import tv.briratec.app.components.WiWiClearFavoritesDialog
import tv.briratec.app.components.WiWiLogo
import tv.briratec.app.components.ChannelCard
import androidx.tv.material3.MaterialTheme
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.util.WiWiLegalContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.focusRequester
import tv.briratec.app.components.CountryFlag
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import tv.briratec.app.ui.theme.WiWiTextStyle
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.lazy.grid.GridItemSpan
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.data.repository.ChannelRepository
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.util.WiWiLegalSection
import tv.briratec.app.components.WiWiActionButton
import androidx.compose.foundation.Image
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil3.compose.AsyncImage
import tv.briratec.app.R

/**
 * Entry point of the settings UI; it renders either the country picker or the two-pane screen,
 * never both, depending on showCountryScreen.
 */
@Composable
fun SettingsScreen(
    selectedCountry: WiWiCountry,
    onCountrySelected: (WiWiCountry) -> Unit,
    onBack: () -> Unit,
    channels: List<WiWiChannel> = emptyList(),
    selectedChannelIds: Set<String> = emptySet(),
    onToggleChannel: (String) -> Unit = {},
    disabledPodcastNames: Set<String> = emptySet(),
    onTogglePodcast: (String) -> Unit = {},
    favoritesCount: Int = 0,
    onClearFavorites: () -> Unit = {},
    currentUser: FirebaseUser? = null,
    onSignOut: () -> Unit = {},
    onSignInClick: () -> Unit = {}
) {
    // When true, the whole settings screen is replaced by CountryScreen until a country is picked
    // or Back is pressed.
    var showCountryScreen by remember { mutableStateOf(false) }

    // Because the function returns inside this branch, nothing below it is composed while the
    // picker is open. The state remembered further down is therefore dropped and starts again from
    // its initial values (Region selected, dialog closed) once the picker closes.
    if (showCountryScreen) {
        // Back here only closes the picker and returns to settings; the screen-level handler below
        // is not composed at this point, so it cannot also fire.
        BackHandler { showCountryScreen = false }
        // Picking a country first reports it to the caller and then hides the picker, so the
        // settings pane that comes back already shows the new region.
        CountryScreen(
            onCountrySelected = { country ->
                onCountrySelected(country)
                showCountryScreen = false
            }
        )
        return
    }

    // While the settings pane is showing, Back leaves the screen in the same way as the "Back to
    // WiWi" card.
    BackHandler { onBack() }

    // Attached only to the first menu card (index 0), so the delayed request below has exactly one
    // target.
    val firstMenuFocusRequester = remember { FocusRequester() }
    // Panel shown on the right; it changes only when a menu card is clicked, not when focus moves.
    var selectedSection by remember { mutableStateOf(SettingsSection.Region) }
    // Controls the confirmation dialog drawn over the screen; Clear Favorites never clears
    // anything directly.
    var showClearFavoritesConfirm by remember { mutableStateOf(false) }
    // An anonymous user counts as signed out here, so the account entry reads "Sign In" for both a
    // null user and an anonymous one.
    val isSignedIn = currentUser != null && !currentUser.isAnonymous
    // Only a signed-in (non-anonymous) user with a display name gets a personal title.
    val screenTitle = run {
        // The display name is trimmed before the check, so a name made only of spaces becomes
        // empty and the title falls back to "Settings"; a padded name gets its spaces removed
        // before the suffix is added.
        val name = currentUser?.takeIf { !it.isAnonymous }?.displayName?.trim().orEmpty()
        when {
            name.isNotEmpty() -> "$name’s settings"
            else -> "Settings"
        }
    }

    // Give the first menu entry focus once the screen has settled.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time this part enters composition, which includes every
        // return from the country picker, so the first menu card is focused again after each
        // return.
        delay(150)
        // requestFocus throws IllegalStateException when its FocusRequester is not attached to a
        // composed node; runCatching drops that failure instead of crashing the screen.
        runCatching {
            firstMenuFocusRequester.requestFocus()
        }
    }

    // The outer column stacks a fixed-height header above a body row that takes the remaining
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background)
            .padding(start = 52.dp, end = 52.dp, top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Items in the header are aligned to the bottom of its 72dp height, so the logo and title
        // share a bottom edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // The offset moves only where the logo is drawn, not its layout slot, so the logo
            // hangs 23dp below the header without pushing the body down.
            WiWiLogo(
                modifier = Modifier.offset(y = 23.dp),
                size = 78.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) together with a single line and ellipsis keeps a long personal title
            // inside the header width.
            Text(
                text = screenTitle,
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 19.sp,
                    lineHeight = 23.sp,
                    fontWeight = FontWeight.Light
                ),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.height(18.dp))

        // The body row holds the menu column, a 1dp divider and the panel area, separated by fixed
        // spacers.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The left column has a fixed width, so every panel on the right gets the same
            // starting x position.
            Column(
                modifier = Modifier
                    .width(202.5.dp)
                    .fillMaxHeight()
            ) {
                // This card calls the same onBack as the Back key.
                ContinueToWiWiCard(onClick = { onBack() })

                Spacer(modifier = Modifier.height(16.dp))

                // weight(1f) gives the menu all the height left below the card, and verticalScroll
                // lets the entries scroll when they do not fit.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Entries appear in SettingsSection declaration order; only the first one
                    // receives the focus requester.
                    SettingsSection.entries.forEachIndexed { index, section ->
                        // Signed-out users see a sign-in entry in place of sign-out.
                        val menuTitle = if (section == SettingsSection.SignOut && !isSignedIn) {
                            "Sign In"
                        } else {
                            // Every entry other than a signed-out SignOut uses the section's own
                            // title.
                            section.title
                        }
                        // The selected look follows selectedSection, so it can sit on a different
                        // card from the one that has focus.
                        SettingsMenuCard(
                            title = menuTitle,
                            selected = section == selectedSection,
                            focusRequester = if (index == 0) firstMenuFocusRequester else null,
                            onClick = {
                                if (section == SettingsSection.SignOut && !isSignedIn) {
                                    // For a signed-out user this starts sign-in and leaves
                                    // selectedSection unchanged, so the current panel stays on
                                    // screen.
                                    onSignInClick()
                                } else {
                                    // If the user later signs out while SignOut is selected, the
                                    // section stays selected and AccountPanel switches to its
                                    // guest prompt.
                                    selectedSection = section
                                }
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(26.dp))

            // Vertical 1dp rule between the menu and the panel, drawn with the card border colour
            // at 55% alpha.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(WiWiColors.cardBorder.copy(alpha = 0.55f))
            )

            Spacer(modifier = Modifier.width(34.dp))

            // weight(1f) gives the panel all the width left after the menu, the spacers and the
            // divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // Each SettingsSection entry is mapped to exactly one panel here; a new entry
                // needs its own branch.
                when (selectedSection) {
                    // Setting the flag causes a recomposition that takes the early return above
                    // and shows CountryScreen.
                    SettingsSection.Region -> RegionPanel(
                        selectedCountry = selectedCountry,
                        onChangeRegion = { showCountryScreen = true }
                    )

                    // The language panel receives only the country, which it uses for the wording
                    // of its "Follow region" option.
                    SettingsSection.Language -> LanguagePanel(country = selectedCountry)

                    // The region field of the selected country serves as the lookup code for this
                    // panel's category request.
                    SettingsSection.MyChannels -> MyChannelsPanel(
                        channels = channels,
                        selectedIds = selectedChannelIds,
                        countryCode = selectedCountry.region,
                        onToggleChannel = { id ->
                            onToggleChannel(id)
                        }
                    )

                    // Podcasts are tracked by a set of disabled names, so a podcast is on unless
                    // its name is in that set.
                    SettingsSection.MyPodcasts -> MyPodcastsPanel(
                        countryCode = selectedCountry.region,
                        disabledPodcastNames = disabledPodcastNames,
                        onTogglePodcast = onTogglePodcast
                    )

                    // The tutorial panel takes no input; its command list is fixed in code.
                    SettingsSection.Tutorial -> TutorialPanel()

                    // The panel only opens the confirmation dialog; the favorites are cleared from
                    // the dialog's confirm path.
                    SettingsSection.ClearFavorites -> ClearFavoritesPanel(
                        favoritesCount = favoritesCount,
                        onClick = { showClearFavoritesConfirm = true }
                    )

                    // The privacy policy and the terms below share one renderer and differ only in
                    // their title and sections.
                    SettingsSection.PrivacyPolicy -> LegalContentPanel(
                        title = "Privacy Policy",
                        sections = WiWiLegalContent.privacyPolicy
                    )

                    SettingsSection.TermsOfService -> LegalContentPanel(
                        title = "Terms of Service",
                        sections = WiWiLegalContent.termsOfService
                    )

                    // Static text panel; it has no interactive elements.
                    SettingsSection.AboutWiWi -> AboutWiWiPanel()

                    // A signed-out user reaches this panel only by being signed in when it was
                    // chosen, because the signed-out entry click starts sign-in instead.
                    SettingsSection.SignOut -> AccountPanel(
                        currentUser = currentUser,
                        onSignOut = onSignOut,
                        onSignInClick = onSignInClick
                    )
                }
            }
        }
    }

    // Composed after the main Column, so the dialog draws above it; confirming first closes the
    // dialog and then calls onClearFavorites, while dismissing only closes it.
    if (showClearFavoritesConfirm) {
        WiWiClearFavoritesDialog(
            favoritesCount = favoritesCount,
            onConfirm = {
                showClearFavoritesConfirm = false
                onClearFavorites()
            },
            onDismiss = { showClearFavoritesConfirm = false }
        )
    }
}

// No-op forms of SettingsScreen's default callbacks.
private fun noOpToggleChannel(it: String) {}

private fun noOpTogglePodcast(it: String) {}

private fun noOpClearFavorites() {}

private fun noOpSignOut() {}

private fun noOpSignInClick() {}

/**
 * Getter and setter wrappers over a MutableState<Boolean>; the open and close helpers below go
 * through the setter.
 */
private fun getShowCountryScreen(showCountryScreen: MutableState<Boolean>): Boolean = showCountryScreen.value

private fun setShowCountryScreen(showCountryScreen: MutableState<Boolean>, value: Boolean) {
    showCountryScreen.value = value
}

private fun closeCountryScreen(showCountryScreen: MutableState<Boolean>) {
    setShowCountryScreen(showCountryScreen, false)
}

/**
 * Reports the country before hiding the picker, the same order as the inline lambda in
 * SettingsScreen.
 */
private fun selectCountry(
    onCountrySelected: (WiWiCountry) -> Unit,
    showCountryScreen: MutableState<Boolean>,
    country: WiWiCountry
) {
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
    // A signed-out SignOut click triggers sign-in and returns without writing the selected
    // section; every other click stores the section.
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
    // Worked case: with ids {a, b}, toggling "a" calls onToggleChannel; with ids {a} it does
    // nothing; an id not yet in the set is always passed on.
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

/**
 * Calls onClearFavorites before hiding the dialog, which is the reverse of the inline confirm
 * lambda in SettingsScreen.
 */
private fun confirmClearFavorites(
    onClearFavorites: () -> Unit,
    showClearFavoritesConfirm: MutableState<Boolean>
) {
    onClearFavorites()
    setShowClearFavoritesConfirm(showClearFavoritesConfirm, false)
}

private fun dismissClearFavorites(showClearFavoritesConfirm: MutableState<Boolean>) {
    setShowClearFavoritesConfirm(showClearFavoritesConfirm, false)
}

/**
 * Full-width card at the top of the menu that leaves settings; its arrow and label switch colour
 * with focus.
 */
@Composable
private fun ContinueToWiWiCard(onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Focus is tracked here because the Canvas arrow and the Text take an explicit colour rather
    // than the card's content colour, so they must follow the focus state themselves.
    val isFocused = remember { mutableStateOf(false) }
    // These two colours match the card's contentColor and focusedContentColor, so the arrow and
    // the text keep the same colours the card uses.
    val contentColor = if (isContinueCardFocused(isFocused)) WiWiColors.background else WiWiColors.blue
    // All three border states are 0dp transparent strokes, so focus is shown only by the fill
    // colour and the 1.035 scale.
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
        scale = CardDefaults.scale(focusedScale = 1.035f, pressedScale = WiWiFocusScale.Pressed),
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
            // The 21dp canvas gives drawBackArrow a square, so its fractions land at the same
            // places vertically and horizontally.
            Canvas(Modifier.size(21.dp)) { drawBackArrow(contentColor) }
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Back to WiWi",
                style = wiWiMenuTextStyle.copy(fontSize = 16.sp, fontWeight = FontWeight.Light, lineHeight = 20.sp),
                color = contentColor
            )
        }
    }
}

/**
 * Read and write wrappers used by ContinueToWiWiCard for its focus flag.
 */
private fun isContinueCardFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

private fun setContinueCardFocused(isFocused: MutableState<Boolean>, value: Boolean) {
    isFocused.value = value
}

/**
 * Shows the current region with a label and one card that opens the country picker.
 */
@Composable
private fun RegionPanel(
    selectedCountry: WiWiCountry,
    onChangeRegion: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Choose your content region.",
            color = WiWiColors.mutedText,
            style = wiWiMenuTextStyle.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 20.sp
            )
        )

        Spacer(Modifier.height(24.dp))

        Text(
            text = "Content region",
            color = WiWiColors.blue,
            style = wiWiMenuTextStyle.copy(
                fontSize = 15.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 19.sp
            )
        )

        Spacer(Modifier.height(10.dp))

        // A click is passed straight on to onChangeRegion, which in SettingsScreen opens
        // CountryScreen.
        RegionChangeCard(
            country = selectedCountry,
            onClick = { onChangeRegion() }
        )
    }
}

/**
 * Fixed 520dp by 84dp card; focus swaps in a 2dp blue border and raises the scale to 1.025.
 */
@Composable
private fun RegionChangeCard(
    country: WiWiCountry,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Card(
        onClick = onClick,
        modifier = Modifier
            .width(520.dp)
            .height(84.dp),
        shape = CardDefaults.shape(shape, shape, shape),
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface,
            contentColor = WiWiColors.textPrimary,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = WiWiColors.textPrimary
        ),
        scale = CardDefaults.scale(focusedScale = 1.025f, pressedScale = WiWiFocusScale.Pressed),
        border = CardDefaults.border(
            border = Border(BorderStroke(1.dp, WiWiColors.cardBorder), shape = shape),
            focusedBorder = Border(BorderStroke(2.dp, WiWiColors.blue), shape = shape)
        )
    ) {
        // The card body is built by a ColumnScope extension because the Card content lambda runs
        // in ColumnScope.
        regionChangeCardContent(country)
    }
}

// The interface language choice: WiWi's own English, or the language of the content region.
@Composable
private fun LanguagePanel(country: WiWiCountry) {
    // The choice is held only in remembered local state, so it starts as English every time this
    // panel enters composition, including after switching to another section and back.
    var languageMode by remember { mutableStateOf(InterfaceLanguageMode.English) }
    Column(modifier = Modifier.fillMaxSize()) {
        SettingsPanelTitle("Language", "Choose the language of WiWi's menus.")
        Spacer(Modifier.height(24.dp))
        Column(modifier = Modifier.width(520.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card sets the mode on click; the selected flag comes from comparing the mode
            // with its own option.
            LanguageOptionCard(
                title = "English",
                description = "Menus and labels in English.",
                selected = languageMode == InterfaceLanguageMode.English,
                onClick = { languageMode = InterfaceLanguageMode.English }
            )
            LanguageOptionCard(
                title = "Follow region",
                description = "Use the language of ${country.displayName}.",
                selected = languageMode == InterfaceLanguageMode.FollowRegion,
                onClick = { languageMode = InterfaceLanguageMode.FollowRegion }
            )
        }
    }
}

// Draws a left-pointing arrow across the canvas.
private fun DrawScope.drawBackArrow(foregroundColor: Color) {
    // Stroke width is converted from dp to pixels for this canvas's density.
    val stroke = 2.2.dp.toPx()
    val midY = size.height / 2f

    // Shaft runs from 82% to 22% of the width at mid height; on the 21dp canvas that is about
    // 17.2dp to 4.6dp.
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.82f, midY),
        end = Offset(size.width * 0.22f, midY),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )

    // Upper head stroke runs from the tip at 22% width to 47% width at 27% height.
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.22f, midY),
        end = Offset(size.width * 0.47f, size.height * 0.27f),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )

    // Lower head stroke mirrors the upper one, ending at 73% height, so both strokes meet at the
    // same tip point.
    drawLine(
        color = foregroundColor,
        start = Offset(size.width * 0.22f, midY),
        end = Offset(size.width * 0.47f, size.height * 0.73f),
        strokeWidth = stroke,
        cap = StrokeCap.Round
    )
}

/**
 * Row layout inside the region card: flag, name with caption, then a push-right spacer before the
 * "Change region" cue.
 */
@Composable
private fun ColumnScope.regionChangeCardContent(country: WiWiCountry) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CountryFlag(country = country, width = 50.dp, height = 31.dp)

        Spacer(modifier = Modifier.width(16.dp))

        Column {
            Text(
                text = country.displayName,
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 23.sp,
                ),
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = "Current content region",
                color = WiWiColors.mutedText,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 16.sp,
                ),
            )
        }

        // weight(1f) takes all free width, so the divider and the "Change region" text sit against
        // the right padding.
        Spacer(modifier = Modifier.weight(1f))

        // A 2dp by 40dp bar in the divider colour separates the region details from the action
        // text.
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(40.dp)
                .background(WiWiColors.divider),
        )

        Spacer(modifier = Modifier.width(22.dp))

        Text(
            text = "Change region",
            color = WiWiColors.blue,
            style = wiWiMenuTextStyle.copy(
                fontSize = 17.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 21.sp,
            ),
        )

        Spacer(modifier = Modifier.width(12.dp))

        Text(
            text = "›",
            color = WiWiColors.blue,
            style = wiWiMenuTextStyle.copy(
                fontSize = 27.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 29.sp,
            ),
        )
    }
}

/**
 * One menu entry: a 34dp-tall card with no visible border whose look changes by fill and a slight
 * focus scale.
 */
@Composable
private fun SettingsMenuCard(
    title: String,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    val baseModifier = Modifier
        .fillMaxWidth()
        .height(34.dp)
    // The focus requester is added only when one is passed; in SettingsScreen that is the first
    // entry only.
    val modifier = if (focusRequester != null) {
        baseModifier.focusRequester(focusRequester)
    } else {
        baseModifier
    }

    // The unfocused fill is transparent, so an unselected, unfocused entry shows only its text on
    // the screen background.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
        ),
        colors = CardDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = WiWiColors.white,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.white,
            pressedContainerColor = WiWiColors.blue,
            pressedContentColor = WiWiColors.white,
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = WiWiFocusScale.Compact,
            pressedScale = WiWiFocusScale.Pressed,
        ),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
            focusedBorder = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
            pressedBorder = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
        ),
    ) {
        // The content helper receives selected so the marker and text weight show the chosen
        // section separately from focus.
        settingsMenuCardContent(selected = selected, title = title)
    }
}

/**
 * The marker and its gap collapse when not selected: the 3dp-wide box has 0 height and the spacer
 * is 0, so the title starts at 14+3+9 = 26dp when selected and at 14+3 = 17dp when not.
 */
@Composable
private fun ColumnScope.settingsMenuCardContent(
    selected: Boolean,
    title: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box keeps its 3dp width even at 0 height, so only the 9dp gap changes the title
        // position.
        Box(
            modifier = Modifier
                .size(width = 3.dp, height = if (selected) 16.dp else 0.dp)
                .background(WiWiColors.blue),
        )

        Spacer(modifier = Modifier.width(if (selected) 9.dp else 0.dp))

        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = if (selected) WiWiColors.white else WiWiColors.mutedText,
            style = wiWiMenuTextStyle.copy(
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                lineHeight = 17.sp,
            ),
        )

        Spacer(modifier = Modifier.width(14.dp))
    }
}

// Content of a settings menu card: a selection marker followed by the single-line title.
@Composable
fun SettingsMenuCardContent(
    selected: Boolean,
    title: String,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 8.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When not selected the marker is painted transparent rather than collapsed, which keeps
        // its space.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(14.dp)
                .background(
                    color = if (selected) WiWiColors.blue else Color.Transparent,
                    shape = RoundedCornerShape(3.dp),
                ),
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = title,
            style = WiWiTextStyle.menuItem.copy(
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            ),
            color = if (selected) WiWiColors.white else WiWiColors.mutedText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Tall option card; when enabled is false, clicks are ignored and the resting content is drawn at
 * 40% alpha, but the card can still take focus.
 */
@Composable
private fun LanguageOptionCard(
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Alpha of 1 for enabled cards and 0.4 for disabled ones; it is applied to the resting colours
    // only, and the focused colour stays fully opaque.
    val contentAlpha = if (enabled) 1f else 0.4f
    // One shape reused for the resting, focused and pressed states, so the corners never change.
    val shape = RoundedCornerShape(12.dp)
    // The card never draws a visible border, in any state.
    val transparentBorder = Border(
        border = BorderStroke(0.dp, Color.Transparent),
        shape = shape,
    )

    // Selection is shown through the resting fill (selectedSurface); when focused the card uses
    // focusSurface whether it is selected or not.
    Card(
        onClick = {
            if (enabled) {
                onClick()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp),
        shape = CardDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape,
        ),
        colors = CardDefaults.colors(
            containerColor = if (selected) WiWiColors.selectedSurface else WiWiColors.surface,
            contentColor = WiWiColors.textPrimary.copy(alpha = contentAlpha),
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = WiWiColors.textPrimary,
            pressedContainerColor = WiWiColors.selectedSurface,
            pressedContentColor = WiWiColors.textPrimary,
        ),
        scale = CardDefaults.scale(
            scale = 1f,
            focusedScale = 1.025f,
            pressedScale = WiWiFocusScale.Pressed,
        ),
        border = CardDefaults.border(
            border = transparentBorder,
            focusedBorder = transparentBorder,
            pressedBorder = transparentBorder,
        ),
    ) {
        // Title and description go on to the content helper together with the alpha.
        LanguageOptionCardContent(
            selected = selected,
            contentAlpha = contentAlpha,
            title = title,
            description = description,
        )
    }
}

/**
 * Text column on the left and a radio-style ring on the right that gets a filled centre dot when
 * selected.
 */
@Composable
private fun LanguageOptionCardContent(
    selected: Boolean,
    contentAlpha: Float,
    title: String,
    description: String,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A selected title is white at full opacity; otherwise it uses the primary text colour
            // at contentAlpha.
            Text(
                text = title,
                style = WiWiTextStyle.sectionTitle.copy(lineHeight = 17.sp),
                color = if (selected) WiWiColors.white else WiWiColors.textPrimary.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = description,
                style = WiWiTextStyle.cardBody.copy(lineHeight = 13.sp),
                color = if (selected) WiWiColors.blue.copy(alpha = contentAlpha) else WiWiColors.mutedText.copy(alpha = contentAlpha),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The 16dp ring border is blue when selected and the secondary text colour otherwise.
        Box(
            modifier = Modifier
                .width(16.dp)
                .height(16.dp)
                .border(
                    width = 2.dp,
                    color = if (selected) WiWiColors.blue else WiWiColors.secondaryText,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The 8dp dot appears only for the selected option.
            if (selected) {
                Box(
                    modifier = Modifier
                        .width(8.dp)
                        .height(8.dp)
                        .background(
                            color = WiWiColors.blue,
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}

// Card content for a language option: selection marker, title and description.
@Composable
private fun ColumnScope.LanguageOptionCardContent(
    selected: Boolean,
    contentAlpha: Float,
    title: String,
    description: String,
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 24dp circular badge, filled blue when selected (with a check mark) and filled with the
        // badge colour otherwise, both at contentAlpha.
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(
                    if (selected) WiWiColors.blue.copy(alpha = contentAlpha) else WiWiColors.badgeSurface.copy(alpha = contentAlpha),
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Text(
                text = "✓",
                color = WiWiColors.background,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        // Unlike the other variant, the indicator sits before the text and the title has no line
        // limit.
        Spacer(Modifier.width(16.dp))
        Column {
            Text(
                text = title,
                color = WiWiColors.textPrimary.copy(alpha = contentAlpha),
                style = wiWiMenuTextStyle.copy(fontSize = 17.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = description,
                color = WiWiColors.mutedText.copy(alpha = contentAlpha),
                style = wiWiMenuTextStyle.copy(fontSize = 12.sp, fontWeight = FontWeight.Light, lineHeight = 16.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Shows a fixed list of remote-control commands as a two-column grid of focusable, non-acting
 * cards.
 */
@Composable
private fun TutorialPanel() {
    // The list is built on each composition; its order is the order of the cards, read left to
    // right and then row by row.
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
        // The grid content lambda is remembered with the command list as its key, so it is rebuilt
        // when that key changes.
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
 * Returns the LazyGridScope builder, which gives each command one keyed item.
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

/**
 * Keys have to be unique inside the grid; the two Ok entries share glyph and hold flag, so only
 * their titles keep "Play or pause" and "Play a video" apart.
 */
private fun tutorialCommandKey(command: TutorialCommand): Any {
    return "${command.glyph}-${command.isHold}-${command.title}"
}

/**
 * The empty onClick still makes the card focusable, so the remote can walk and scroll the grid
 * while pressing does nothing.
 */
@Composable
private fun TutorialCommandCard(command: TutorialCommand) {
    val shape = RoundedCornerShape(14.dp)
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
            pressedScale = WiWiFocusScale.Pressed,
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
        // Card body built as a ColumnScope extension to match the Card content lambda.
        TutorialCommandCardContent(command)
    }
}

@Composable
private fun ColumnScope.TutorialCommandCardContent(command: TutorialCommand) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 64dp by 34dp key badge; hold commands add a 1dp half-transparent blue outline so they
        // stand apart from single presses.
        Box(
            modifier = Modifier
                .width(64.dp)
                .height(34.dp)
                .background(WiWiColors.badgeSurface, RoundedCornerShape(9.dp))
                .then(
                    // Hold commands get an extra outline around the key badge
                    if (command.isHold) {
                        Modifier.border(1.dp, WiWiColors.blue.copy(alpha = 0.45f), RoundedCornerShape(9.dp))
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon canvas is 34dp by 20dp, which is the size all the fractions in
            // drawTutorialKeyIcon are measured against.
            TutorialKeyIcon(
                glyph = command.glyph,
                isHold = command.isHold,
                modifier = Modifier.size(width = 34.dp, height = 20.dp),
            )
        }
        Spacer(Modifier.width(13.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = command.title,
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 15.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // Subtitles may wrap to two lines before ellipsis, because the seek descriptions are
            // longer than one line.
            Text(
                text = command.subtitle,
                color = WiWiColors.mutedText,
                style = wiWiMenuTextStyle.copy(
                    fontSize = 11.5.sp,
                    lineHeight = 15.sp,
                    fontWeight = FontWeight.Light,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Thin composable wrapper so the drawing code can be a plain DrawScope extension.
 */
@Composable
private fun TutorialKeyIcon(
    glyph: TutorialGlyph,
    isHold: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        drawTutorialKeyIcon(glyph, isHold)
    }
}

/**
 * Every glyph is drawn in the accent blue with a 2dp base stroke, positioned by fractions of the
 * canvas.
 */
private fun DrawScope.drawTutorialKeyIcon(glyph: TutorialGlyph, isHold: Boolean) {
    val color = WiWiColors.blue
    val stroke = 2.dp.toPx()
    when (glyph) {
        // A hold doubles the chevron: on a 34dp canvas the centres at 32% and 68% land near 10.9dp
        // and 23.1dp, and a single chevron is centred at 17dp.
        TutorialGlyph.ChevronRight ->
            if (isHold) {
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.32f)
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.68f)
            } else {
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.5f)
            }
        TutorialGlyph.ChevronLeft ->
            if (isHold) {
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.32f)
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.68f)
            } else {
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.5f)
            }
        // Ok is a filled circle; on the 34x20dp canvas the radius is 0.46 × 20 = 9.2dp.
        TutorialGlyph.Ok -> {
            val radius = size.minDimension * 0.46f
            drawCircle(color, radius = radius, center = center)
            // Same-radius translucent white ring with a 0.55 × 2dp = 1.1dp stroke, giving the
            // filled circle a light rim.
            drawCircle(
                WiWiColors.white.copy(alpha = 0.30f),
                radius = radius,
                center = center,
                style = Stroke(width = stroke * 0.55f),
            )
        }
        // Back arrow with the same shape as drawBackArrow but wider, with the shaft from 86% to
        // 16% of the width and the head reaching 16% and 84% of the height.
        TutorialGlyph.Back -> {
            val cy = size.height / 2f
            drawLine(
                color, Offset(size.width * 0.86f, cy), Offset(size.width * 0.16f, cy),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
            drawLine(
                color, Offset(size.width * 0.16f, cy), Offset(size.width * 0.42f, size.height * 0.16f),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
            drawLine(
                color, Offset(size.width * 0.16f, cy), Offset(size.width * 0.42f, size.height * 0.84f),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }
        // Three dots; on 34x20dp the radius is 0.11 × 20 = 2.2dp and the spacing is 0.34 × 34 ≈
        // 11.6dp, so the centres sit near 5.4, 17 and 28.6dp.
        TutorialGlyph.MoreDots -> {
            val r = size.minDimension * 0.11f
            val cy = size.height / 2f
            val offset = size.width * 0.34f
            listOf(-1, 0, 1).forEach { i ->
                drawCircle(color, radius = r, center = Offset(size.width / 2f + i * offset, cy))
            }
        }
    }
}

// Draws one chevron whose horizontal centre sits at centerXFraction of the width.
private fun DrawScope.drawChevron(
    color: Color,
    stroke: Float,
    pointRight: Boolean,
    centerXFraction: Float,
) {
    // Width and height are read once so every offset below is a fraction of the canvas.
    val w = size.width
    val h = size.height
    // Tip and base sit 15% of the width on either side of the centre; for a right-pointing chevron
    // at 0.5 the base is at 0.35 and the tip at 0.65, and pointing left swaps them.
    val tip = if (pointRight) centerXFraction + 0.15f else centerXFraction - 0.15f
    val base = if (pointRight) centerXFraction - 0.15f else centerXFraction + 0.15f
    // Arms span 14% to 86% of the height and meet at the tip at mid height.
    val top = h * 0.14f
    val bottom = h * 0.86f
    val mid = h / 2f
    drawLine(color, Offset(w * base, top), Offset(w * tip, mid), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(w * tip, mid), Offset(w * base, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
}

// The My Channels panel of the settings screen: it loads the channel categories
// for the country, groups the channels under them, and lays out the grouped
// channels in a fixed grid with a title above it.
@Composable
private fun MyChannelsPanel(
    channels: List<WiWiChannel>,
    selectedIds: Set<String>,
    countryCode: String,
    onToggleChannel: (String) -> Unit,
) {
    // Keyed by countryCode, so a region change starts with an empty list until the new categories
    // arrive.
    var categories by remember(countryCode) { mutableStateOf<List<ApiChannelCategory>>(emptyList()) }
    // Remembered without a key, so one repository instance serves this panel for as long as it
    // stays composed.
    val categoryRepository = remember { ChannelRepository() }
    // Reloads when the region or the channel list changes; a failed result becomes an empty list,
    // which puts every channel into the "Other" group.
    LaunchedEffect(countryCode, channels) {
        categories = categoryRepository.getCategories(countryCode).getOrDefault(emptyList())
    }
    // Ids are matched after trim and lowercase on both sides, so a category entry " ABC " finds
    // the channel with id "abc".
    val groupedChannels = remember(channels, categories) {
        val channelById = channels.associateBy { it.id.trim().lowercase() }
        // Categories that match no loaded channel are dropped, so no empty header is shown.
        val groupedFromApi = categories.mapNotNull { category ->
            val entries = category.channelIds.mapNotNull { channelById[it.trim().lowercase()] }
            if (entries.isEmpty()) {
                null
            } else {
                // The category whose slug is "country" (any case) is titled with the region's name
                // and keeps the API order; every other category is sorted by channel title.
                val isCountry = category.slug.equals("country", ignoreCase = true)
                val title = if (isCountry) wiwiCountryDisplayName(countryCode) else category.title
                val sortedEntries = if (isCountry) {
                    entries
                } else {
                    entries.sortedBy { it.title.trim().lowercase() }
                }
                Triple(isCountry, title, sortedEntries)
            }
        }.sortedWith(
            compareByDescending<Triple<Boolean, String, List<WiWiChannel>>> { it.first }
                .thenBy { it.second.trim().lowercase() }
        ).map { it.second to it.third }.toMutableList()

        // Set of every id already placed in a category, in the same trimmed lowercase form used
        // for matching.
        val groupedIds = groupedFromApi.flatMap { (_, entries) -> entries.map { it.id.trim().lowercase() } }.toSet()
        val ungrouped = channels
            .filter { it.id.trim().lowercase() !in groupedIds }
            .sortedBy { it.title.trim().lowercase() }
        // Leftover channels are added after sorting, so "Other" is always the last group and
        // appears only when something is left over.
        if (ungrouped.isNotEmpty()) groupedFromApi += "Other" to ungrouped
        groupedFromApi
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The count is the size of the selectedIds set passed in, not a count of the cards shown.
        SettingsPanelTitle(
            "My Channels",
            "${selectedIds.size} channels selected. " +
                "Choose the channels shown on your Home screen.",
        )
        Spacer(modifier = Modifier.height(14.dp))

        // Four columns; each group header spans all four, so every group starts on a new row.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            groupedChannels.forEach { (groupTitle, groupChannels) ->
                item(span = { GridItemSpan(4) }) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = groupTitle,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            color = WiWiColors.textPrimary,
                        )
                        Spacer(modifier = Modifier.width(14.dp))
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(1.dp)
                                .background(WiWiColors.cardBorder),
                        )
                    }
                }
                // Membership is tested with the trimmed, lowercased id, while the toggle callback
                // receives channel.id unchanged.
                items(groupChannels, key = { it.id }) { channel ->
                    ChannelCard(
                        channel = channel,
                        selected = channel.id.trim().lowercase() in selectedIds,
                        onClick = { onToggleChannel(channel.id) },
                    )
                }
            }
        }
    }
}

// Builds one channel per distinct (case-insensitive) source name, sorted by title.
private fun groupIntoPodcastChannels(videos: List<ApiVideo>): List<WiWiChannel> {
    // Sources with a blank name are dropped; for example " Daily Talk" and "daily talk " merge
    // into one entry with id "daily talk" and the first video's trimmed name as its title.
    return videos
        .filter { it.source.name.trim().isNotEmpty() }
        .groupBy { it.source.name.trim().lowercase() }
        .map { (key, values) ->
            WiWiChannel(
                key,
                values.first().source.name.trim(),
                "",
                true,
            )
        }
        .sortedBy { it.title.lowercase() }
}

/**
 * The id is trimmed and lowercased first, so "Podcasts-EN " matches, while "podcastsx" does not
 * because the dash is required after the prefix.
 */
private fun isPodcastsChannel(channel: ApiChannel): Boolean {
    val slug = channel.id.trim().lowercase()
    return slug == "podcasts" || slug.startsWith("podcasts-")
}

/**
 * Static two-paragraph panel; both paragraphs are 520dp wide, and the second uses the accent
 * colour and a heavier weight.
 */
@Composable
private fun AboutWiWiPanel() {
    Column(modifier = Modifier.fillMaxSize()) {
        SettingsPanelTitle(title = "About WiWi", subtitle = "The story behind the app.")
        Spacer(Modifier.height(24.dp))
        Text(
            text = "WiWi spent about seven years as \"someday\" idea before it became an app. A handful of developers gave it a shot along the way -- and, one by one, quietly walked away. Eventually Tobin ran out of patience (and other people's excuses) and just built the whole thing himself: the server infrastructure, the entire Back Office, the design, the categories, the channels -- all of it.",
            modifier = Modifier.width(520.dp),
            color = WiWiColors.textPrimary,
            style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 22.sp),
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Turns out the fastest way to get something built is to get annoyed enough to build it yourself.",
            modifier = Modifier.width(520.dp),
            color = WiWiColors.blue,
            style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
        )
    }
}

/**
 * The whole column scrolls, so long documents work with the remote; a null heading leaves that
 * section with only its body text.
 */
@Composable
private fun LegalContentPanel(title: String, sections: List<WiWiLegalSection>) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        SettingsPanelTitle(title = title, subtitle = "Last updated: August 2026")
        Spacer(Modifier.height(24.dp))
        sections.forEach { section ->
            section.heading?.let {
                Text(
                    text = it,
                    modifier = Modifier.width(560.dp).padding(bottom = 6.dp),
                    color = WiWiColors.blue,
                    style = WiWiTextStyle.sectionTitle,
                )
            }
            Text(
                text = section.body,
                modifier = Modifier.width(560.dp).padding(bottom = 18.dp),
                color = WiWiColors.textPrimary,
                style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 21.sp),
            )
        }
    }
}

/**
 * Generic title, description and button panel; the button is always enabled and warning only adds
 * a fixed confirmation line below it.
 */
@Composable
private fun SettingsActionPanel(
    title: String,
    description: String,
    buttonText: String,
    warning: Boolean = false,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsPanelTitle(title, description)
        Spacer(Modifier.height(34.dp))
        WiWiActionButton(
            text = buttonText,
            onClick = onClick,
            modifier = Modifier.width(260.dp),
            enabled = true
        )
        if (warning) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "Please confirm before continuing.",
                color = WiWiColors.warning,
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp)
            )
        }
    }
}

/**
 * The button is disabled and the warning is hidden when favoritesCount is 0 or less.
 */
@Composable
private fun ClearFavoritesPanel(favoritesCount: Int, onClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Worked plural: 1 gives "1 video", 3 gives "3 videos", and any count of 0 or below uses
        // the "haven't saved" sentence.
        val description = if (favoritesCount > 0) {
            "You have $favoritesCount video${if (favoritesCount == 1) "" else "s"} saved in My Favorites."
        } else {
            "You haven't saved any videos yet."
        }
        SettingsPanelTitle("Clear Favorites", description)
        Spacer(Modifier.height(34.dp))
        WiWiActionButton(
            text = "Clear Favorites",
            onClick = onClick,
            modifier = Modifier.width(260.dp),
            enabled = favoritesCount > 0
        )
        if (favoritesCount > 0) {
            Spacer(Modifier.height(14.dp))
            Text(
                text = "This can't be undone.",
                color = WiWiColors.warning,
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp)
            )
        }
    }
}

/**
 * The Settings "Account" panel: shows the signed-in user's avatar, name
 * and email with a Sign Out button, or a sign-in prompt for a guest.
 */
@Composable
private fun AccountPanel(
    currentUser: FirebaseUser?,
    onSignOut: () -> Unit,
    onSignInClick: () -> Unit = {},
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Anonymous users get the guest branch, the same rule SettingsScreen uses for its menu
        // label.
        val isSignedIn = currentUser != null && !currentUser.isAnonymous
        // Repeats the null check so currentUser can be used as non-null inside this branch.
        if (isSignedIn && currentUser != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The photo Uri is passed as a string; when the user has none, the avatar shows
                // the fallback logo.
                AccountAvatar(photoUrl = currentUser.photoUrl?.toString())
                Spacer(Modifier.width(18.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A null or blank display name shows "WiWi Account" instead.
                    Text(
                        text = currentUser.displayName?.takeIf { it.isNotBlank() } ?: "WiWi Account",
                        style = wiWiMenuTextStyle.copy(fontSize = 21.sp, fontWeight = FontWeight.Light, lineHeight = 26.sp),
                        color = WiWiColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null or blank email omits both the line and its spacer.
                    currentUser.email?.takeIf { it.isNotBlank() }?.let { email ->
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = email,
                            style = wiWiMenuTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.Light, lineHeight = 18.sp),
                            color = WiWiColors.mutedText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
            Text(
                text = "Signed in with Google on this TV.",
                style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 20.sp),
                color = WiWiColors.mutedText,
            )
            Spacer(Modifier.height(28.dp))
            // Sign-out is handed to the caller; this panel switches to the guest prompt only when
            // a recomposition passes a null or anonymous user.
            WiWiActionButton(
                text = "Sign Out",
                onClick = onSignOut,
                modifier = Modifier.width(260.dp),
                enabled = true,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "You can sign in again anytime with a QR code.",
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp),
                color = WiWiColors.warning,
            )
        } else {
            // Guest branch: title, prompt and a Sign In button that calls the same onSignInClick
            // as the menu entry.
            SettingsPanelTitle(
                title = "Sign In",
                subtitle = "You're browsing as a guest -- there's no Google account signed in on this TV.",
            )
            Spacer(Modifier.height(28.dp))
            WiWiActionButton(
                text = "Sign In",
                onClick = onSignInClick,
                modifier = Modifier.width(260.dp),
                enabled = true,
            )
        }
    }
}

@Composable
private fun AccountAvatar(photoUrl: String?) {
    // 56dp white circle behind the avatar, so a transparent photo or the smaller fallback logo
    // still sits on a round white base.
    Box(
        modifier = Modifier
            .size(56.dp)
            .background(Color.White, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (photoUrl != null) {
            // The loaded photo is cropped to fill the 56dp circle.
            AsyncImage(
                model = photoUrl,
                contentDescription = "Account photo",
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // No profile photo: show the Google logo instead
            Image(
                painter = painterResource(R.drawable.google_g),
                contentDescription = "Google",
                modifier = Modifier.size(32.dp)
            )
        }
    }
}

/**
 * Emits its two Texts and the spacer straight into the caller's layout with no wrapper, so it
 * stacks vertically only because each caller places it inside a Column.
 */
@Composable
private fun SettingsPanelTitle(title: String, subtitle: String) {
    val titleStyle = wiWiMenuTextStyle.copy(
        fontSize = 25.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 30.sp
    )
    val subtitleStyle = wiWiMenuTextStyle.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 20.sp
    )

    Text(
        text = title,
        color = WiWiColors.blue,
        style = titleStyle
    )
    Spacer(Modifier.height(7.dp))
    Text(
        text = subtitle,
        color = WiWiColors.mutedText,
        style = subtitleStyle
    )
}

private fun wiwiCountryDisplayName(countryCode: String): String {
    // The code is trimmed and uppercased before matching, so " ca " gives "Canada" and both "RS"
    // and "SR" give "Serbia"; any other code is returned unchanged, untrimmed and in its original
    // case.
    return when (countryCode.trim().uppercase()) {
        "CA" -> "Canada"
        "RS", "SR" -> "Serbia"
        "MK" -> "Macedonia"
        else -> countryCode
    }
}

// State helpers for the channel categories.
private fun MutableState<List<ApiChannelCategory>>.read(): List<ApiChannelCategory> = value

private fun MutableState<List<ApiChannelCategory>>.write(list: List<ApiChannelCategory>) {
    value = list
}

@Composable
private fun MyPodcastsPanel(
    countryCode: String,
    disabledPodcastNames: Set<String>,
    onTogglePodcast: (String) -> Unit
) {
    // Keyed by countryCode, so changing the region clears the list until the reload below
    // finishes.
    var podcastChannels by remember(countryCode) { mutableStateOf<List<WiWiChannel>>(emptyList()) }
    val channelRepository = remember { ChannelRepository() }

    // Loads the country's channels, picks the podcasts channel and groups its videos per podcast.
    LaunchedEffect(countryCode) {
        // A failed request becomes an empty list, which leads to an empty grid and a "0 of 0"
        // count.
        val channels = channelRepository.getChannels(countryCode, 100).getOrNull() ?: emptyList()
        // Only the first channel that matches isPodcastsChannel is used; with no match, the list
        // of videos is empty.
        val podcastsChannel = channels.firstOrNull(::isPodcastsChannel)
        podcastChannels = groupIntoPodcastChannels(podcastsChannel?.videos.orEmpty())
    }

    // Worked count: five podcasts with two of their ids in disabledPodcastNames give "3 of 5".
    val selectedCount = podcastChannels.count { it.id !in disabledPodcastNames }

    Column(modifier = Modifier.fillMaxSize()) {
        SettingsPanelTitle(
            "My Podcasts",
            "$selectedCount of ${podcastChannels.size} podcasts selected. Choose the podcasts shown in your Podcasts channel."
        )
        Spacer(Modifier.height(14.dp))
        // Three columns of podcast cards; every item key is unique because each id comes from a
        // distinct groupBy key.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            items(
                items = podcastChannels,
                key = { it.id }
            ) { channel ->
                val isSelected = channel.id !in disabledPodcastNames
                // Toggling passes the trimmed lowercase source name, the same form that is checked
                // against disabledPodcastNames.
                Card(
                    onClick = { onTogglePodcast(channel.id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp)),
                    shape = CardDefaults.shape(RoundedCornerShape(20.dp)),
                    scale = CardDefaults.scale(focusedScale = 1.02f),
                    border = CardDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(3.dp, WiWiColors.blue),
                            shape = RoundedCornerShape(20.dp)
                        )
                    ),
                    colors = CardDefaults.colors(containerColor = WiWiColors.surface, contentColor = WiWiColors.white)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // 24dp check box with a white fill and blue border when selected, and a
                        // transparent fill with a muted border otherwise.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (isSelected) Color.White else Color.Transparent)
                                .border(2.dp, if (isSelected) WiWiColors.blue else WiWiColors.mutedText, RoundedCornerShape(7.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isSelected) Text("✓", fontSize = 15.sp, color = WiWiColors.blue, fontWeight = FontWeight.Bold)
                        }

                        // The fixed background fill shows inside the 34dp circle whenever no logo
                        // image is drawn.
                        AsyncImage(
                            model = channel.logoUrl,
                            contentDescription = channel.title,
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF334155)),
                            contentScale = ContentScale.Crop
                        )

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = channel.title,
                                fontSize = 18.sp,
                                color = WiWiColors.white,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Local choice of the language panel: English menus, or the language of the content region.
 */
private enum class InterfaceLanguageMode {
    English,
    FollowRegion,
}
