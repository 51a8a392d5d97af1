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
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.util.WiWiLegalContent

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
    var showCountryScreen by remember { mutableStateOf(false) }

    // Returning early skips every remember below, so their state is dropped. When the picker
    // closes, the section resets to Region and the focus effect runs again. This BackHandler is
    // registered only while the picker shows, so back closes the picker instead of calling onBack.
    if (showCountryScreen) {
        BackHandler { showCountryScreen = false }
        CountryScreen(
            onCountrySelected = { country ->
                onCountrySelected(country)
                showCountryScreen = false
            }
        )
        return
    }

    // Registered only when the country picker is not shown, so back leaves Settings only from the
    // main view.
    BackHandler { onBack() }

    val firstMenuFocusRequester = remember { FocusRequester() }
    var selectedSection by remember { mutableStateOf(SettingsSection.Region) }
    var showClearFavoritesConfirm by remember { mutableStateOf(false) }
    // Anonymous users count as signed out here, even though currentUser is non-null.
    val isSignedIn = currentUser != null && !currentUser.isAnonymous
    // Only a signed-in (non-anonymous) user with a display name gets a personal title.
    val screenTitle = run {
        // A blank or whitespace-only display name trims to empty, so the screen shows the plain
        // "Settings" title.
        val name = currentUser?.takeIf { !it.isAnonymous }?.displayName?.trim().orEmpty()
        when {
            name.isNotEmpty() -> "$name’s settings"
            else -> "Settings"
        }
    }

    // Give the first menu entry focus once the screen has settled.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node, so the short wait
        // and runCatching keep a failed focus attempt from crashing the screen.
        delay(150)
        runCatching {
            firstMenuFocusRequester.requestFocus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background)
            .padding(start = 52.dp, end = 52.dp, top = 28.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            WiWiLogo(
                modifier = Modifier.offset(y = 23.dp),
                size = 78.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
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

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .width(202.5.dp)
                    .fillMaxHeight()
            ) {
                // Goes through onBack, the same exit the back button uses.
                ContinueToWiWiCard(onClick = { onBack() })

                Spacer(modifier = Modifier.height(16.dp))

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The menu follows the declaration order of SettingsSection. Only index 0 gets
                    // the focus requester, so reordering the enum changes which entry takes
                    // initial focus.
                    SettingsSection.entries.forEachIndexed { index, section ->
                        // Signed-out users see a sign-in entry in place of sign-out.
                        val menuTitle = if (section == SettingsSection.SignOut && !isSignedIn) {
                            "Sign In"
                        } else {
                            section.title
                        }
                        SettingsMenuCard(
                            title = menuTitle,
                            selected = section == selectedSection,
                            focusRequester = if (index == 0) firstMenuFocusRequester else null,
                            onClick = {
                                if (section == SettingsSection.SignOut && !isSignedIn) {
                                    onSignInClick()
                                } else {
                                    selectedSection = section
                                }
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(26.dp))

            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(WiWiColors.cardBorder.copy(alpha = 0.55f))
            )

            Spacer(modifier = Modifier.width(34.dp))

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // The panel follows selectedSection alone. If the user signs out while SignOut is
                // selected, AccountPanel stays shown with a null or anonymous user, so it also
                // gets onSignInClick.
                when (selectedSection) {
                    SettingsSection.Region -> RegionPanel(
                        country = selectedCountry,
                        onOpen = { showCountryScreen = true }
                    )

                    SettingsSection.Language -> LanguagePanel(country = selectedCountry)

                    // Both the channel and podcast panels use the selected country's region.
                    SettingsSection.MyChannels -> MyChannelsPanel(
                        channels = channels,
                        selectedIds = selectedChannelIds,
                        region = selectedCountry.region,
                        onToggle = { id ->
                            onToggleChannel(id)
                        }
                    )

                    SettingsSection.MyPodcasts -> MyPodcastsPanel(
                        region = selectedCountry.region,
                        disabledNames = disabledPodcastNames,
                        onToggle = onTogglePodcast
                    )

                    SettingsSection.Tutorial -> TutorialPanel()

                    // The panel only raises the confirmation. Favorites are cleared only from the
                    // dialog's confirm action.
                    SettingsSection.ClearFavorites -> ClearFavoritesPanel(
                        favoritesCount = favoritesCount,
                        onClear = { showClearFavoritesConfirm = true }
                    )

                    SettingsSection.PrivacyPolicy -> LegalContentPanel(
                        title = "Privacy Policy",
                        content = WiWiLegalContent.privacyPolicy
                    )

                    SettingsSection.TermsOfService -> LegalContentPanel(
                        title = "Terms of Service",
                        content = WiWiLegalContent.termsOfService
                    )

                    SettingsSection.AboutWiWi -> AboutWiWiPanel()

                    SettingsSection.SignOut -> AccountPanel(
                        user = currentUser,
                        onSignOut = onSignOut,
                        onSignInClick = onSignInClick
                    )
                }
            }
        }
    }

    // The dialog is declared after the main Column so it draws on top of it. The flag is cleared
    // before onClearFavorites runs, so the dialog closes even if that callback changes
    // favoritesCount.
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
