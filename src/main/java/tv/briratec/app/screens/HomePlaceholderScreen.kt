/*
 * Builds a TV home screen in which a side menu of channels and categories sits beside a content
 * pane, and the pane shows one of four things: stacked video rows for the home sheet, the rows of
 * a category, a run of channel rows, or SettingsScreen in place of everything. Channels and
 * categories load for the selected region from ChannelRepository. Channels are renamed, their
 * videos deduplicated by YouTube id, then filtered by disabled channel ids and podcast names kept
 * per region, and finally ordered for the menu as hero channels, category groups and the rest. One
 * selectedSection state decides what the pane shows, while the focused row id, the focused row
 * index and a one-shot scroll request keep home-row focus, list scrolling and the highlighted menu
 * entry in step. A long click on a video stores it as pending, which opens a dialog that adds it
 * to or removes it from favorites; favorites then show as the final home row.
 */
package tv.briratec.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.delay
import tv.briratec.app.R
import tv.briratec.app.components.HomeMenuSection
import tv.briratec.app.components.VideoRow
import tv.briratec.app.components.WiWiAdBanner
import tv.briratec.app.components.WiWiFavoriteConfirmDialog
import tv.briratec.app.components.WiWiPageBottomFade
import tv.briratec.app.components.WiWiSideMenu
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.data.repository.AuthRepository
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.ChannelRepository
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.data.repository.PodcastPreferences
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.model.toWiWiChannel
import tv.briratec.app.ui.theme.WiWiColors
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import tv.briratec.app.ui.theme.WiWiTextStyle
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import android.net.Uri

/**
 * onStartChannel receives a display title, the full video list of the clicked row and the start
 * index within that list. onReady fires once, after the first channel load finishes or fails.
 * Changing channelSelectionVersion rereads the disabled channel ids from preferences.
 */
@Composable
fun HomePlaceholderScreen(
    selectedCountry: WiWiCountry,
    onCountryChanged: (WiWiCountry) -> Unit,
    onStartChannel: (String, List<ApiVideo>, Int) -> Unit,
    onReady: () -> Unit = {},
    channelSelectionVersion: Int = 0,
    onSignedOut: () -> Unit = {},
    onSignInClick: () -> Unit = {},
) {
    // Every per-region value below is keyed on this code, so switching country reloads channels
    // and categories and resets the region-keyed focus state.
    val region = selectedCountry.region
    val context = LocalContext.current.applicationContext
    val channelPreferences = remember(context) { ChannelPreferences(context) }
    // The key includes channelSelectionVersion, so a caller that changes channel choices elsewhere
    // can bump it and force a reread of the stored set for the same region.
    var disabledChannelIds by remember(region, channelSelectionVersion) {
        mutableStateOf(channelPreferences.disabledChannelIds(region))
    }
    val podcastPreferences = remember(context) { PodcastPreferences(context) }
    // Keyed only on region, so it is reread on a country change but not when
    // channelSelectionVersion changes.
    var disabledPodcastNames by remember(region) {
        mutableStateOf(podcastPreferences.disabledPodcastNames(region))
    }
    val favoritesPreferences = remember(context) { FavoritesPreferences(context) }
    // Read once when first composed; after each add, remove or clear, the code reassigns it from
    // favoritesPreferences.favorites so the state mirrors what is stored.
    var favoriteVideos by remember { mutableStateOf(favoritesPreferences.favorites) }
    // While this holds a video, the favorite confirm dialog at the end of the composable is shown;
    // setting it back to null closes the dialog.
    var pendingFavoriteVideo by remember { mutableStateOf<ApiVideo?>(null) }
    val authRepository = remember { AuthRepository() }
    // Seeded synchronously so the first frame already has a user, then kept current by the
    // collector below, which runs for as long as this composable stays in composition.
    var currentUser by remember { mutableStateOf(authRepository.getCurrentUser()) }
    LaunchedEffect(Unit) {
        authRepository.observeCurrentUser().collect { user ->
            currentUser = user
        }
    }
    // Title shown wherever a channel id equals "local". A non-blank country name wins; otherwise
    // the region code picks the title, e.g. region " rs " becomes "RS" and gives "Serbia", while
    // an unlisted code falls back to the country's displayName.
    val localChannelTitle = selectedCountry.name.trim().takeIf { it.isNotBlank() }
        ?: when (region.trim().uppercase(Locale.ROOT)) {
            "CA" -> "Canada"
            "MK" -> "Macedonia"
            "RS", "SR" -> "Serbia"
            else -> selectedCountry.displayName
        }
    // Remembered without keys, so one repository instance serves every region load for the life of
    // the composition.
    val repository = remember { ChannelRepository() }
    val homeMenuFocusRequester = remember { FocusRequester() }
    // Attached to the first video of row 0 on the home sheet; the initial-focus effect and the
    // side menu both use it to move focus into the content.
    val homeFirstVideoFocusRequester = remember { FocusRequester() }
    // Counter used only as a signal: rows bump it when focus leaves their left edge, and
    // WiWiSideMenu receives the value as restoreFocusTrigger.
    var menuFocusRestoreTrigger by remember { mutableStateOf(0) }
    BackHandler(enabled = false) {
        menuFocusRestoreTrigger += 1
    }
    val homeContentFocusRequester = remember { FocusRequester() }
    // Shared by the category list and the channel list; only row 0 of whichever list is showing
    // attaches it.
    val contentFirstVideoFocusRequester = remember { FocusRequester() }
    val homeContentListState = rememberLazyListState()
    // These three reset to null on a region change because the row order of the previous region no
    // longer applies.
    var homeFocusedChannelId by remember(region) { mutableStateOf<String?>(null) }
    var homeFocusedRowIndex by remember(region) { mutableStateOf<Int?>(null) }
    // One-shot scroll request: an index written here is consumed by the effect below and then
    // cleared.
    var homeSheetRequestedItem by remember(region) { mutableStateOf<Int?>(null) }

    // Clearing the request to null after scrolling matters because the state only changes, and the
    // effect only restarts, when a different value is written; without the reset, asking for row 0
    // twice in a row would scroll only once. Writing null also restarts the effect, which then
    // returns at once.
    LaunchedEffect(homeSheetRequestedItem) {
        val requestedItem = homeSheetRequestedItem ?: return@LaunchedEffect
        homeContentListState.scrollToItem(requestedItem, 0)
        homeSheetRequestedItem = null
    }

    // When non-null, the channel pane lists home channels starting from the channel with this id.
    var channelListAnchorId by remember { mutableStateOf<String?>(null) }
    val channelSelectionListState = rememberLazyListState()
    val categorySelectionListState = rememberLazyListState()

    // Single source of truth for which pane shows; the effects below react to its changes by
    // scrolling, clearing focus state or moving focus.
    var selectedSection by remember { mutableStateOf<HomeMenuSection>(HomeMenuSection.Home) }

    // On the home sheet, every change of focused row scrolls the list so that row sits at the top.
    LaunchedEffect(selectedSection, homeFocusedRowIndex) {
        val rowIndex = homeFocusedRowIndex
        if (selectedSection == HomeMenuSection.Home && rowIndex != null) {
            homeContentListState.scrollToItem(rowIndex, 0)
        }
    }

    // Dropping the home focus when leaving Home lets the seeding effect further down pick the
    // first row again on return.
    LaunchedEffect(selectedSection) {
        if (selectedSection != HomeMenuSection.Home) {
            homeFocusedChannelId = null
            homeFocusedRowIndex = null
        }
    }

    // Home jumps back to the top of its list. Channel and Category panes wait 80 ms and then move
    // focus to the first video of their first row; runCatching absorbs the exception requestFocus
    // throws when the requester is not yet attached to any composed node. Favorites and Settings
    // move no focus here.
    LaunchedEffect(selectedSection) {
        if (selectedSection == HomeMenuSection.Home) {
            homeContentListState.scrollToItem(0)
            return@LaunchedEffect
        }
        if (selectedSection !is HomeMenuSection.Channel && selectedSection !is HomeMenuSection.Category) {
            return@LaunchedEffect
        }
        delay(80L)
        runCatching { contentFirstVideoFocusRequester.requestFocus() }
    }

    var isLoading by remember { mutableStateOf(true) }
    var channels by remember { mutableStateOf<List<ApiChannel>>(emptyList()) }
    var categories by remember { mutableStateOf<List<ApiChannelCategory>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Remembered without a region key, so onReady fires only once even if the region changes
    // later.
    var hasSignaledReady by remember { mutableStateOf(false) }

    LaunchedEffect(region) {
        // Clearing first keeps the previous region's categories out of the menu while the request
        // runs; a failed request leaves the list empty.
        categories = emptyList()
        categories = repository.getCategories(region).getOrElse { emptyList() }
    }

    LaunchedEffect(region) {
        // Each region load returns to Home and shows the loading state until the request finishes.
        selectedSection = HomeMenuSection.Home
        isLoading = true
        channels = emptyList()
        errorMessage = null

        // Each loaded channel gets its fixed English name, and its videos are deduplicated by
        // YouTube id, with the raw URL as the key when no id can be found. For example,
        // youtu.be/abc and a watch URL with v=abc both give key "abc", so only the first of the
        // two stays.
        repository.getChannels(region = region, limit = 100)
            .onSuccess { loaded ->
                channels = loaded.map { channel ->
                    channel.copy(
                        name = wiwiEnglishChannelDisplayName(channel),
                        videos = channel.videos.distinctBy { video ->
                            extractYouTubeVideoId(video.youtubeUrl) ?: video.youtubeUrl
                        },
                    )
                }
                isLoading = false
            }
            .onFailure { error ->
                channels = emptyList()
                // A failure with no message still shows the error pane, using this fallback text.
                errorMessage = error.message ?: "Unknown error"
                isLoading = false
            }
        // Runs after both success and failure, so the caller is told the screen is ready even when
        // loading failed.
        if (!hasSignaledReady) {
            hasSignaledReady = true
            onReady()
        }
    }

    // Drops channels whose trimmed, lower-case id is in the disabled set; the settings toggle
    // stores ids in that same form, so the two match. For a podcasts channel, videos whose source
    // name normalizes into the disabled names are removed, e.g. a source " ABC " is dropped when
    // the set holds "abc".
    val visibleChannels = remember(channels, disabledChannelIds, disabledPodcastNames) {
        channels
            .filter { it.id.trim().lowercase(Locale.ROOT) !in disabledChannelIds }
            .map { channel ->
                if (disabledPodcastNames.isNotEmpty() && isPodcastsChannel(channel)) {
                    channel.copy(
                        videos = channel.videos.filter { video ->
                            video.source.name.trim().lowercase(Locale.ROOT) !in disabledPodcastNames
                        },
                    )
                } else {
                    channel
                }
            }
    }

    // Hero channels first, then channels grouped in category order, then all remaining channels.
    val menuChannels = remember(channels, visibleChannels, categories, localChannelTitle) {
        // Menu order: hero channels first, then category groups, then the rest.
        fun normalizedId(channel: ApiChannel): String = channel.id.trim().lowercase(Locale.ROOT)

        fun displaySortKey(channel: ApiChannel): String {
            // The local channel sorts under its country title, not under its stored name.
            val title = if (channel.id.equals("local", ignoreCase = true)) localChannelTitle else channel.name
            return title.trim().lowercase(Locale.ROOT)
        }

        // Hero ids come from the first HERO_TILE_COUNT loaded channels before filtering, so a
        // disabled hero channel is not pushed into a category group or into the remaining list.
        val heroIds = channels.take(HERO_TILE_COUNT).map { normalizedId(it) }.toSet()
        val heroChannels = visibleChannels.filter { normalizedId(it) in heroIds }
        val channelsById = visibleChannels.associateBy { normalizedId(it) }
        val assignedIds = heroChannels.map { normalizedId(it) }.toMutableSet()
        val byDisplayName = compareBy<ApiChannel> { displaySortKey(it) }.thenBy { normalizedId(it) }
        // Categories are ordered by sortOrder and then by title. Within each category, ids are
        // matched after trimming and lower-casing, hero channels are skipped and the channels are
        // sorted by display name. assignedIds.add returns false for a channel already placed, so a
        // channel listed in categories with sortOrder 1 and 2 appears only under the first one.
        val categoryChannels = categories
            .sortedWith(
                compareBy<ApiChannelCategory> { it.sortOrder }
                    .thenBy { it.title.trim().lowercase(Locale.ROOT) },
            )
            .flatMap { category ->
                category.channelIds
                    .mapNotNull { channelsById[it.trim().lowercase(Locale.ROOT)] }
                    .filter { normalizedId(it) !in heroIds }
                    .distinctBy { normalizedId(it) }
                    .sortedWith(byDisplayName)
                    .filter { assignedIds.add(normalizedId(it)) }
            }
        // Visible channels that are neither heroes nor in any category end the list, sorted by
        // display name and then by id.
        val remainingChannels = visibleChannels
            .filter { normalizedId(it) !in assignedIds }
            .sortedWith(byDisplayName)
        heroChannels + categoryChannels + remainingChannels
    }

    // If the open channel is no longer visible, for example because it was just disabled, the pane
    // falls back to Home.
    LaunchedEffect(visibleChannels, selectedSection) {
        val selectedChannel = selectedSection as? HomeMenuSection.Channel ?: return@LaunchedEffect
        if (visibleChannels.none { it.id.equals(selectedChannel.channelId, ignoreCase = true) }) {
            selectedSection = HomeMenuSection.Home
        }
    }

    LaunchedEffect(visibleChannels, selectedSection) {
        // The match compares normalized ids directly against the section's channelIds, so it only
        // succeeds when those ids are already trimmed and lower-case; when none match, the pane
        // returns to Home.
        val selectedCategorySection = selectedSection as? HomeMenuSection.Category ?: return@LaunchedEffect
        if (visibleChannels.none { it.id.trim().lowercase(Locale.ROOT) in selectedCategorySection.channelIds }) {
            selectedSection = HomeMenuSection.Home
        }
    }

    val selectedChannel = remember(visibleChannels, selectedSection) {
        (selectedSection as? HomeMenuSection.Channel)?.let { section ->
            visibleChannels.firstOrNull { it.id.equals(section.channelId, ignoreCase = true) }
        }
    }

    // Keeps the order of visibleChannels, not the order in which the category lists its ids.
    val selectedCategoryChannels = remember(visibleChannels, selectedSection) {
        val category = selectedSection as? HomeMenuSection.Category
        if (category == null) {
            emptyList()
        } else {
            visibleChannels.filter { it.id.trim().lowercase(Locale.ROOT) in category.channelIds }
        }
    }

    // Channels without videos stay in the menu but get no home row; navigateHomeSheet then finds
    // no row for them and opens their section instead.
    val homeChannels = remember(menuChannels) { menuChannels.filter { it.videos.isNotEmpty() } }

    var hasRequestedInitialFocus by remember { mutableStateOf(false) }
    // Runs its body at most once per composition. It waits until loading has ended, the home sheet
    // is showing and at least one row exists, then moves focus to the first video.
    LaunchedEffect(homeChannels, isLoading, selectedSection) {
        if (!hasRequestedInitialFocus &&
            !isLoading &&
            selectedSection == HomeMenuSection.Home &&
            homeChannels.isNotEmpty()
        ) {
            hasRequestedInitialFocus = true
            delay(80L)
            runCatching { homeFirstVideoFocusRequester.requestFocus() }
        }
    }

    // A synthetic channel built from stored favorites and rebuilt whenever they change. It is
    // appended after every home row, and it is appended even when it holds no videos.
    val favoritesChannel = remember(favoriteVideos) {
        ApiChannel(
            id = WIWI_FAVORITES_CHANNEL_ID,
            name = "Favorites",
            sourceType = "favorites",
            videos = favoriteVideos,
        )
    }
    val homeChannelsWithFavorites = remember(homeChannels, favoritesChannel) { homeChannels + favoritesChannel }

    // The suffix of homeChannels that starts at the anchor, e.g. rows [a, b, c, d] with anchor "C"
    // give [c, d]; an unknown or null anchor gives an empty list.
    val channelListChannels = remember(homeChannels, channelListAnchorId) {
        val anchorId = channelListAnchorId
        if (anchorId != null) {
            val anchorIndex = homeChannels.indexOfFirst { it.id.equals(anchorId, ignoreCase = true) }
            if (anchorIndex >= 0) homeChannels.subList(anchorIndex, homeChannels.size) else emptyList()
        } else {
            emptyList()
        }
    }

    // After jumping to the top, each change of the first visible row selects that row's Channel
    // section, so the page header and the menu follow the scrolling. The collector keeps running
    // until the anchor changes or the effect leaves composition.
    LaunchedEffect(channelListAnchorId) {
        if (channelListAnchorId == null) return@LaunchedEffect
        runCatching { channelSelectionListState.scrollToItem(0) }
        snapshotFlow { channelSelectionListState.firstVisibleItemIndex }.collect { index ->
            val channel = channelListChannels.getOrNull(index) ?: return@collect
            selectedSection = HomeMenuSection.Channel(
                channel.id,
                if (channel.id.equals("local", ignoreCase = true)) localChannelTitle else channel.name,
                channel.sourceType,
            )
        }
    }

    // Mixes videos from api_feed channels only; because the helper shuffles, the order changes
    // every time visibleChannels changes.
    val homeChannelVideos = remember(visibleChannels) {
        buildBalancedHomeChannel(visibleChannels.filter { it.sourceType == "api_feed" })
    }
    val heroVideos = remember(homeChannelVideos) { homeChannelVideos.take(HERO_TILE_COUNT) }

    // Header text for the pane; the local channel's title is replaced by the country title.
    val pageTitle = when (val section = selectedSection) {
        HomeMenuSection.Home -> stringResource(R.string.home_watch_your_channel)
        is HomeMenuSection.Category -> section.title
        is HomeMenuSection.Channel ->
            if (section.channelId.equals("local", ignoreCase = true)) localChannelTitle else section.title
        HomeMenuSection.Favorites -> "Favorites"
        HomeMenuSection.Settings -> "Settings"
    }

    // Settings takes over the whole screen. The arguments, in order, are the country and its
    // change callback, a back action to Home, every loaded channel, the enabled ids, a channel
    // toggle, the disabled podcast names, a podcast toggle, the favorite count, a clear action,
    // the user, sign out and sign in.
    if (selectedSection == HomeMenuSection.Settings) {
        SettingsScreen(
            selectedCountry,
            { country -> onCountryChanged(country) },
            { selectedSection = HomeMenuSection.Home },
            channels.map { it.toWiWiChannel() },
            channels
                .map { it.id.trim().lowercase(Locale.ROOT) }
                .filter { it !in disabledChannelIds }
                .toSet(),
            { channelId: String ->
                val normalizedId = channelId.trim().lowercase(Locale.ROOT)
                // Toggles membership of the normalized id, e.g. "News" becomes "news", and saves
                // the new set under the current region before updating state.
                val updated = if (normalizedId in disabledChannelIds) {
                    disabledChannelIds - normalizedId
                } else {
                    disabledChannelIds + normalizedId
                }
                channelPreferences.saveDisabledChannelIds(region, updated)
                disabledChannelIds = updated
            },
            disabledPodcastNames,
            { podcastName: String ->
                val normalizedName = podcastName.trim().lowercase(Locale.ROOT)
                val updated = if (normalizedName in disabledPodcastNames) {
                    disabledPodcastNames - normalizedName
                } else {
                    disabledPodcastNames + normalizedName
                }
                podcastPreferences.saveDisabledPodcastNames(region, updated)
                disabledPodcastNames = updated
            },
            favoriteVideos.size,
            {
                // Re-reading after clearing keeps the count shown in settings equal to what is
                // stored.
                favoritesPreferences.clearFavorites()
                favoriteVideos = favoritesPreferences.favorites
            },
            currentUser,
            {
                // Sign out, return to Home, then notify the caller, in that order, so a later
                // visit to this screen does not open on Settings.
                authRepository.signOut()
                selectedSection = HomeMenuSection.Home
                onSignedOut()
            },
            {
                selectedSection = HomeMenuSection.Home
                onSignInClick()
            },
        )
        // Returning early leaves everything below out of composition, so the effects that follow
        // are cancelled and the favorite dialog is not shown while Settings is open.
        return
    }

    // Seeds the home focus with the first row whenever the home sheet has rows but no focused
    // channel, e.g. after returning from another section.
    LaunchedEffect(selectedSection, homeChannels) {
        if (selectedSection == HomeMenuSection.Home && homeFocusedChannelId == null && homeChannels.isNotEmpty()) {
            homeFocusedChannelId = homeChannels.first().id
            homeFocusedRowIndex = 0
        }
    }

    // While browsing the home rows, the side menu highlights the channel of the focused row.
    val homeMenuSelectedSection: HomeMenuSection = when {
        // Focus on the favorites row highlights the Favorites menu entry.
        selectedSection == HomeMenuSection.Home && homeFocusedChannelId == WIWI_FAVORITES_CHANNEL_ID ->
            HomeMenuSection.Favorites
        // The focused row's channel is highlighted; if its id is no longer among the visible
        // channels, Home is highlighted instead.
        selectedSection == HomeMenuSection.Home && homeFocusedChannelId != null -> {
            val focusedChannel = visibleChannels.firstOrNull {
                it.id.equals(homeFocusedChannelId, ignoreCase = true)
            }
            if (focusedChannel != null) {
                HomeMenuSection.Channel(
                    focusedChannel.id,
                    if (focusedChannel.id.equals("local", ignoreCase = true)) localChannelTitle else focusedChannel.name,
                    focusedChannel.sourceType,
                )
            } else {
                HomeMenuSection.Home
            }
        }
        else -> selectedSection
    }

    // Home resets focus to the first row and asks for a scroll to the top. For Favorites or a
    // channel, the target row is searched in the home rows plus favorites, e.g. rows [a, b] put
    // Favorites at index 2. When found, the pane stays on Home and that row gains focus and is
    // scrolled to; otherwise, as for a Category or a channel without videos, that section opens
    // instead.
    val navigateHomeSheet: (HomeMenuSection) -> Unit = navigate@{ section ->
        if (section == HomeMenuSection.Home) {
            selectedSection = HomeMenuSection.Home
            homeFocusedChannelId = homeChannels.firstOrNull()?.id
            homeFocusedRowIndex = if (homeChannels.isEmpty()) null else 0
            homeSheetRequestedItem = 0
            return@navigate
        }
        val targetId = when (section) {
            HomeMenuSection.Favorites -> WIWI_FAVORITES_CHANNEL_ID
            is HomeMenuSection.Channel -> section.channelId
            else -> null
        }
        val rowIndex = targetId?.let { id ->
            homeChannelsWithFavorites.indexOfFirst { it.id.equals(id, ignoreCase = true) }
        } ?: -1
        if (rowIndex >= 0) {
            selectedSection = HomeMenuSection.Home
            homeFocusedChannelId = homeChannelsWithFavorites[rowIndex].id
            homeFocusedRowIndex = rowIndex
            homeSheetRequestedItem = rowIndex
        } else {
            selectedSection = section
        }
    }

    Row(modifier = Modifier.fillMaxSize()) {
        // The first callback switches sections directly for Category and Settings and sends
        // everything else through navigateHomeSheet; the second callback always uses
        // navigateHomeSheet. The focus target for the content side is passed only while the loaded
        // home sheet has rows.
        WiWiSideMenu(
            homeMenuSelectedSection,
            menuChannels,
            categories,
            localChannelTitle,
            homeMenuFocusRequester,
            if (selectedSection == HomeMenuSection.Home && !isLoading && homeChannels.isNotEmpty()) {
                homeFirstVideoFocusRequester
            } else {
                null
            },
            { section ->
                when (section) {
                    is HomeMenuSection.Category, HomeMenuSection.Settings -> selectedSection = section
                    else -> navigateHomeSheet(section)
                }
            },
            { section -> navigateHomeSheet(section) },
            restoreFocusTrigger = menuFocusRestoreTrigger,
        )
        // One-pixel divider between the menu and the content.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(WiWiColors.cardBorder.copy(alpha = 0.55f)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 28.dp, top = 18.dp, end = 24.dp),
        ) {
            // Loading is checked before the error and the error before the section, so any pane
            // shows the loading message while channels load.
            when {
                isLoading -> {
                    if (selectedSection == HomeMenuSection.Home) {
                        HomePageTitle(pageTitle)
                    } else {
                        ChannelPageHeader(pageTitle)
                    }
                    Spacer(modifier = Modifier.height(22.dp))
                    StatusMessage(stringResource(R.string.home_loading_videos))
                }
                errorMessage != null -> {
                    if (selectedSection == HomeMenuSection.Home) {
                        HomePageTitle(pageTitle)
                    } else {
                        ChannelPageHeader(pageTitle)
                    }
                    Spacer(modifier = Modifier.height(22.dp))
                    // A delegated var cannot be smart cast, so the fallback satisfies the compiler
                    // even though this branch already found a message.
                    ErrorSection(errorMessage ?: "")
                }
                selectedSection == HomeMenuSection.Home -> {
                    // No home channels means the message shows even if favorites exist, because
                    // the favorites row only renders alongside other rows.
                    if (homeChannels.isEmpty()) {
                        HomePageTitle(pageTitle)
                        Spacer(modifier = Modifier.height(22.dp))
                        StatusMessage(stringResource(R.string.home_no_videos))
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The 132 dp bottom padding lets the last row scroll clear of the fade
                            // and the ad banner drawn over the bottom of the list.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = homeContentListState,
                                contentPadding = PaddingValues(top = 20.dp, bottom = 132.dp),
                                verticalArrangement = Arrangement.spacedBy(22.dp),
                            ) {
                                // indexOf returns -1 for a video not in the list, and
                                // coerceAtLeast turns that into a start at 0. onRowFocused records
                                // the row, which drives both the scroll effect and the menu
                                // highlight; the favorites row records its synthetic id the same
                                // way.
                                itemsIndexed(homeChannelsWithFavorites) { rowIndex, channel ->
                                    VideoRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstItemFocusRequester = if (rowIndex == 0) homeFirstVideoFocusRequester else null,
                                        onVideoClick = { video ->
                                            onStartChannel(
                                                channelDisplayTitle(channel, localChannelTitle),
                                                channel.videos,
                                                channel.videos.indexOf(video).coerceAtLeast(0),
                                            )
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {
                                            homeFocusedChannelId = channel.id
                                            homeFocusedRowIndex = rowIndex
                                        },
                                        onLeftEdgePressed = { menuFocusRestoreTrigger += 1 },
                                    )
                                }
                            }
                            // The fade and the banner are overlaid on the list inside the same
                            // Box, anchored to the bottom edge.
                            WiWiPageBottomFade(Modifier.align(Alignment.BottomCenter))
                            WiWiAdBanner(
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
                                true,
                            )
                        }
                    }
                }
                // Rows here report no focus, so the menu keeps highlighting the Category section
                // itself.
                selectedSection is HomeMenuSection.Category -> {
                    ChannelPageHeader(pageTitle)
                    Spacer(modifier = Modifier.height(16.dp))
                    if (selectedCategoryChannels.isEmpty()) {
                        StatusMessage(stringResource(R.string.home_no_videos))
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = categorySelectionListState,
                                contentPadding = PaddingValues(bottom = 132.dp),
                                verticalArrangement = Arrangement.spacedBy(22.dp),
                            ) {
                                itemsIndexed(selectedCategoryChannels) { rowIndex, channel ->
                                    VideoRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstItemFocusRequester = if (rowIndex == 0) contentFirstVideoFocusRequester else null,
                                        onVideoClick = { video ->
                                            onStartChannel(
                                                channelDisplayTitle(channel, localChannelTitle),
                                                channel.videos,
                                                channel.videos.indexOf(video).coerceAtLeast(0),
                                            )
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {},
                                        onLeftEdgePressed = { menuFocusRestoreTrigger += 1 },
                                    )
                                }
                            }
                            WiWiPageBottomFade(Modifier.align(Alignment.BottomCenter))
                            WiWiAdBanner(
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
                                true,
                            )
                        }
                    }
                }
                // Lists the channels from the anchor onward; scrolling this list reselects the
                // channel section through the anchor effect.
                selectedSection is HomeMenuSection.Channel -> {
                    if (channelListChannels.isEmpty()) {
                        ChannelPageHeader(pageTitle)
                        Spacer(modifier = Modifier.height(16.dp))
                        StatusMessage(stringResource(R.string.home_no_videos))
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = channelSelectionListState,
                                contentPadding = PaddingValues(top = 20.dp, bottom = 132.dp),
                                verticalArrangement = Arrangement.spacedBy(22.dp),
                            ) {
                                itemsIndexed(channelListChannels) { rowIndex, channel ->
                                    VideoRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstItemFocusRequester = if (rowIndex == 0) contentFirstVideoFocusRequester else null,
                                        onVideoClick = { video ->
                                            onStartChannel(
                                                channelDisplayTitle(channel, localChannelTitle),
                                                channel.videos,
                                                channel.videos.indexOf(video).coerceAtLeast(0),
                                            )
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {},
                                        onLeftEdgePressed = { menuFocusRestoreTrigger += 1 },
                                    )
                                }
                            }
                            WiWiPageBottomFade(Modifier.align(Alignment.BottomCenter))
                            WiWiAdBanner(
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
                                true,
                            )
                        }
                    }
                }
            }
        }
    }

    // Copied into a local val so the lambdas below can use it as non-null.
    val videoPendingFavorite = pendingFavoriteVideo
    if (videoPendingFavorite != null) {
        // Videos count as the same favorite when their youtubeUrl strings are equal.
        val isAlreadyFavorite = favoriteVideos.any { it.youtubeUrl == videoPendingFavorite.youtubeUrl }
        WiWiFavoriteConfirmDialog(
            videoPendingFavorite.title,
            isAlreadyFavorite,
            {
                // Confirming toggles the stored favorite, rereads the list so the favorites row
                // updates, and closes the dialog; the second callback only closes it.
                if (isAlreadyFavorite) {
                    favoritesPreferences.removeFavorite(videoPendingFavorite)
                } else {
                    favoritesPreferences.addFavorite(videoPendingFavorite)
                }
                favoriteVideos = favoritesPreferences.favorites
                pendingFavoriteVideo = null
            },
            { pendingFavoriteVideo = null },
        )
    }
}

/**
 * Used both for choosing hero channels in the menu order and for the number of hero banner tiles.
 */
private const val HERO_TILE_COUNT = 8

// Channel id of the favorites row appended after the home channels.
private const val WIWI_FAVORITES_CHANNEL_ID = "wiwi_favorites"

/**
 * These read and write helpers take the MutableState itself, so code outside the composable can
 * update screen state; each touches only value, and any write recomposes the readers of that
 * state.
 */
private fun readDisabledChannelIds(disabledChannelIds: MutableState<Set<String>>): Set<String> {
    return disabledChannelIds.value
}

private fun writeDisabledChannelIds(
    disabledChannelIds: MutableState<Set<String>>,
    value: Set<String>,
) {
    disabledChannelIds.value = value
}

private fun readDisabledPodcastNames(disabledPodcastNames: MutableState<Set<String>>): Set<String> {
    return disabledPodcastNames.value
}

private fun writeDisabledPodcastNames(
    disabledPodcastNames: MutableState<Set<String>>,
    value: Set<String>,
) {
    disabledPodcastNames.value = value
}

private fun readFavoriteVideos(favoriteVideos: MutableState<List<ApiVideo>>): List<ApiVideo> {
    return favoriteVideos.value
}

private fun writeFavoriteVideos(favoriteVideos: MutableState<List<ApiVideo>>, value: List<ApiVideo>) {
    favoriteVideos.value = value
}

private fun readPendingFavoriteVideo(pendingFavoriteVideo: MutableState<ApiVideo?>): ApiVideo? {
    return pendingFavoriteVideo.value
}

private fun writePendingFavoriteVideo(pendingFavoriteVideo: MutableState<ApiVideo?>, value: ApiVideo?) {
    pendingFavoriteVideo.value = value
}

private fun readCurrentUser(currentUser: MutableState<FirebaseUser?>): FirebaseUser? {
    return currentUser.value
}

private fun writeCurrentUser(currentUser: MutableState<FirebaseUser?>, value: FirebaseUser?) {
    currentUser.value = value
}

private fun readMenuFocusRestoreTrigger(menuFocusRestoreTrigger: MutableState<Int>): Int {
    return menuFocusRestoreTrigger.value
}

private fun writeMenuFocusRestoreTrigger(menuFocusRestoreTrigger: MutableState<Int>, value: Int) {
    menuFocusRestoreTrigger.value = value
}

/**
 * Increments by reading and then writing, so every call changes the value and readers of the
 * trigger always see a new number.
 */
private fun bumpMenuFocusRestoreTrigger(menuFocusRestoreTrigger: MutableState<Int>) {
    writeMenuFocusRestoreTrigger(
        menuFocusRestoreTrigger,
        readMenuFocusRestoreTrigger(menuFocusRestoreTrigger) + 1,
    )
}

private fun readHomeFocusedChannelId(homeFocusedChannelId: MutableState<String?>): String? {
    return homeFocusedChannelId.value
}

private fun writeHomeFocusedChannelId(homeFocusedChannelId: MutableState<String?>, value: String?) {
    homeFocusedChannelId.value = value
}

private fun readHomeFocusedRowIndex(homeFocusedRowIndex: MutableState<Int?>): Int? {
    return homeFocusedRowIndex.value
}

private fun writeHomeFocusedRowIndex(homeFocusedRowIndex: MutableState<Int?>, value: Int?) {
    homeFocusedRowIndex.value = value
}

private fun readHomeSheetRequestedItem(homeSheetRequestedItem: MutableState<Int?>): Int? {
    return homeSheetRequestedItem.value
}

private fun writeHomeSheetRequestedItem(homeSheetRequestedItem: MutableState<Int?>, value: Int?) {
    homeSheetRequestedItem.value = value
}

private fun readChannelListAnchorId(channelListAnchorId: MutableState<String>): String {
    return channelListAnchorId.value
}

private fun writeChannelListAnchorId(channelListAnchorId: MutableState<String>, value: String) {
    channelListAnchorId.value = value
}

private fun readSelectedSection(selectedSection: MutableState<HomeMenuSection>): HomeMenuSection {
    return selectedSection.value
}

private fun writeSelectedSection(selectedSection: MutableState<HomeMenuSection>, value: HomeMenuSection) {
    selectedSection.value = value
}

private fun readIsLoading(isLoading: MutableState<Boolean>): Boolean {
    return isLoading.value
}

private fun writeIsLoading(isLoading: MutableState<Boolean>, value: Boolean) {
    isLoading.value = value
}

private fun readChannels(channels: MutableState<List<ApiChannel>>): List<ApiChannel> {
    return channels.value
}

private fun writeChannels(channels: MutableState<List<ApiChannel>>, value: List<ApiChannel>) {
    channels.value = value
}

private fun readCategories(categories: MutableState<List<ApiChannelCategory>>): List<ApiChannelCategory> {
    return categories.value
}

private fun writeCategories(
    categories: MutableState<List<ApiChannelCategory>>,
    value: List<ApiChannelCategory>,
) {
    categories.value = value
}

private fun readErrorMessage(errorMessage: MutableState<String>): String {
    return errorMessage.value
}

private fun writeErrorMessage(errorMessage: MutableState<String>, value: String) {
    errorMessage.value = value
}

private fun readHasSignaledReady(hasSignaledReady: MutableState<Boolean>): Boolean {
    return hasSignaledReady.value
}

private fun writeHasSignaledReady(hasSignaledReady: MutableState<Boolean>, value: Boolean) {
    hasSignaledReady.value = value
}

/**
 * Kotlin's lowercase() with no argument is locale-invariant, so this gives the same key as the
 * Locale.ROOT normalization in the composable.
 */
private fun normalizeChannelId(channel: ApiChannel): String {
    return channel.id.trim().lowercase()
}

/**
 * Same key as the local function inside the composable: the title shown for the channel, trimmed
 * and lower-cased.
 */
private fun displaySortKey(
    channel: ApiChannel,
    localChannelTitle: String,
): String {
    return channelDisplayTitle(
        channel = channel,
        localChannelTitle = localChannelTitle,
    ).trim().lowercase()
}

private fun readHasRequestedInitialFocus(hasRequestedInitialFocus: MutableState<Boolean>): Boolean {
    return hasRequestedInitialFocus.value
}

private fun writeHasRequestedInitialFocus(hasRequestedInitialFocus: MutableState<Boolean>, value: Boolean) {
    hasRequestedInitialFocus.value = value
}

private fun selectCountry(
    onCountryChanged: (WiWiCountry) -> Unit,
    newCountry: WiWiCountry,
) {
    onCountryChanged(newCountry)
}

/**
 * Sets only the section; the focus states are left for the effects that react to the section
 * change.
 */
private fun resetToHome(selectedSection: MutableState<HomeMenuSection>) {
    writeSelectedSection(selectedSection, HomeMenuSection.Home)
}

/**
 * Re-enabling a disabled channel always goes through. Disabling is refused when one visible
 * channel or none is left, e.g. with a single visible channel a call to disable it returns without
 * changes. The new set is written to state first and then saved under the region.
 */
private fun toggleChannelDisabled(
    channelPreferences: ChannelPreferences,
    region: String,
    visibleChannels: List<ApiChannel>,
    disabledChannelIds: MutableState<Set<String>>,
    channelId: String,
) {
    val normalizedId = channelId.trim().lowercase()
    val isDisabled = normalizedId in readDisabledChannelIds(disabledChannelIds)
    // The last visible channel cannot be disabled.
    if (!isDisabled && visibleChannels.size <= 1) {
        return
    }
    val nextDisabledChannelIds = if (isDisabled) {
        readDisabledChannelIds(disabledChannelIds) - normalizedId
    } else {
        readDisabledChannelIds(disabledChannelIds) + normalizedId
    }
    writeDisabledChannelIds(disabledChannelIds, nextDisabledChannelIds)
    channelPreferences.saveDisabledChannelIds(region, nextDisabledChannelIds)
}

/**
 * Same toggle as the settings callback for podcasts, but this one updates state before saving to
 * preferences.
 */
private fun togglePodcastDisabled(
    podcastPreferences: PodcastPreferences,
    region: String,
    disabledPodcastNames: MutableState<Set<String>>,
    podcastName: String,
) {
    val normalizedName = podcastName.trim().lowercase()
    val nextDisabledNames = if (normalizedName in readDisabledPodcastNames(disabledPodcastNames)) {
        readDisabledPodcastNames(disabledPodcastNames) - normalizedName
    } else {
        readDisabledPodcastNames(disabledPodcastNames) + normalizedName
    }
    writeDisabledPodcastNames(disabledPodcastNames, nextDisabledNames)
    podcastPreferences.saveDisabledPodcastNames(region, nextDisabledNames)
}

/**
 * Stores whatever list clearFavorites returns as the new favorites state.
 */
private fun clearFavoriteVideos(
    favoritesPreferences: FavoritesPreferences,
    favoriteVideos: MutableState<List<ApiVideo>>,
) {
    writeFavoriteVideos(favoriteVideos, favoritesPreferences.clearFavorites())
}

private fun signOutAndResetHome(
    authRepository: AuthRepository,
    selectedSection: MutableState<HomeMenuSection>,
    onSignedOut: () -> Unit,
) {
    // Sign out first, then reset the section, then notify the caller.
    authRepository.signOut()
    resetToHome(selectedSection)
    onSignedOut()
}

/**
 * Returns to Home before handing off, so the screen does not reopen on Settings.
 */
private fun openSignIn(
    selectedSection: MutableState<HomeMenuSection>,
    onSignInClick: () -> Unit,
) {
    resetToHome(selectedSection)
    onSignInClick()
}

// Moves the home sheet to the row that belongs to the chosen menu section.
private fun focusMenuSection(
    homeChannels: List<ApiChannel>,
    homeChannelsWithFavorites: List<ApiChannel>,
    selectedSection: MutableState<HomeMenuSection>,
    homeFocusedChannelId: MutableState<String?>,
    homeFocusedRowIndex: MutableState<Int?>,
    homeSheetRequestedItem: MutableState<Int?>,
    section: HomeMenuSection,
) {
    // Home clears the focused id and row rather than picking the first row, leaving the seeding
    // effect to choose it, and requests a scroll to the top. A channel is searched only among rows
    // with videos and a favorites target by its fixed id; when either is missing nothing changes.
    // Other sections are ignored.
    when {
        section == HomeMenuSection.Home -> {
            writeSelectedSection(selectedSection, HomeMenuSection.Home)
            writeHomeFocusedChannelId(homeFocusedChannelId, null)
            writeHomeFocusedRowIndex(homeFocusedRowIndex, null)
            writeHomeSheetRequestedItem(homeSheetRequestedItem, 0)
        }
        section is HomeMenuSection.Channel -> {
            val requestedIndex = homeChannels.indexOfFirst {
                it.id.equals(section.channelId, ignoreCase = true)
            }
            if (requestedIndex >= 0) {
                writeSelectedSection(selectedSection, HomeMenuSection.Home)
                writeHomeFocusedChannelId(homeFocusedChannelId, homeChannels[requestedIndex].id)
                writeHomeFocusedRowIndex(homeFocusedRowIndex, requestedIndex)
                writeHomeSheetRequestedItem(homeSheetRequestedItem, requestedIndex)
            }
        }
        section == HomeMenuSection.Favorites -> {
            val favoritesIndex = homeChannelsWithFavorites.indexOfFirst {
                it.id == WIWI_FAVORITES_CHANNEL_ID
            }
            if (favoritesIndex >= 0) {
                writeSelectedSection(selectedSection, HomeMenuSection.Home)
                writeHomeFocusedChannelId(homeFocusedChannelId, WIWI_FAVORITES_CHANNEL_ID)
                writeHomeFocusedRowIndex(homeFocusedRowIndex, favoritesIndex)
                writeHomeSheetRequestedItem(homeSheetRequestedItem, favoritesIndex)
            }
        }
    }
}

private fun navigateFromMenu(
    navigateHomeSheet: (HomeMenuSection) -> Unit,
    section: HomeMenuSection,
) {
    navigateHomeSheet(section)
}

// Settings opens in place; every other section is shown on the home sheet.
private fun selectMenuSection(
    navigateHomeSheet: (HomeMenuSection) -> Unit,
    selectedSection: MutableState<HomeMenuSection>,
    section: HomeMenuSection,
) {
    // Writes Settings straight into the state; every other section, including Category, goes
    // through the navigation callback.
    if (section == HomeMenuSection.Settings) {
        writeSelectedSection(selectedSection, section)
    } else {
        navigateHomeSheet(section)
    }
}

/**
 * Items are keyed by channel id, and a lazy list needs unique keys, so each id may appear once.
 * Each card tracks its own focus to pick colors and handles keys itself before the default focus
 * search sees them.
 */
private fun LazyListScope.addChannelListItems(
    channelListChannels: List<ApiChannel>,
    localChannelTitle: String,
    contentFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (ApiChannel, List<ApiChannel>, String) -> Unit,
    channelListState: LazyListState,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    itemsIndexed(channelListChannels, key = { _, ch -> ch.id }) { index, channel ->
        var channelItemFocused by remember { mutableStateOf(false) }

        Card(
            onClick = { onStartChannel(channel, channelListChannels, localChannelTitle) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp)
                    .onFocusChanged { focusState ->
                        channelItemFocused = focusState.isFocused
                    }
                    // Move focus down into video list on Down key
                    .onKeyEvent { event ->
                        if (event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown) {
                            // On the last item the key is not consumed, so the default focus
                            // movement handles Down.
                            if (index < channelListChannels.size - 1) {
                                MainScope().launch {
                                    channelListState.scrollToItem(index + 1)
                                    delay(80)
                                    contentFirstVideoFocusRequester.requestFocus()
                                }
                                true
                            } else {
                                false
                            }
                        } else {
                            // Back bumps the trigger but the key still falls through as
                            // unconsumed.
                            if (event.key == Key.Back) {
                                menuFocusRestoreTrigger.value += 1
                            }
                            // Center and Enter key-downs are consumed. A Center key-up builds an
                            // ApiVideo from the channel's name, description and stream URL and
                            // stores it as the pending favorite; an Enter key-up is left
                            // unconsumed.
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                                if (event.key == Key.DirectionCenter && event.type == KeyEventType.KeyUp) {
                                    pendingFavoriteVideoState.value =
                                        ApiVideo(
                                            title = channel.name,
                                            description = channel.description.orEmpty(),
                                            streamUrl = channel.streamUrl,
                                        )
                                    true
                                } else if (event.type == KeyEventType.KeyDown) {
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                    },
            colors =
                CardDefaults.colors(
                    containerColor = if (channelItemFocused) WiWiColors.blue else Color.Transparent,
                    focusedContainerColor = WiWiColors.blue,
                    contentColor = if (channelItemFocused) WiWiColors.white else WiWiColors.whiteMuted,
                    focusedContentColor = WiWiColors.white,
                ),
            shape =
                CardDefaults.shape(
                    shape = RoundedCornerShape(0.dp),
                    focusedShape = RoundedCornerShape(0.dp),
                ),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp, horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = CenterVertically,
            ) {
                Text(
                    text = channel.name,
                    color = WiWiColors.white,
                    style = WiWiTextStyle.channelName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                // RoundedCornerShape(50) rounds by 50 percent, so the 8 dp box draws as a dot.
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(WiWiColors.red, RoundedCornerShape(50)),
                )
            }
        }
    }
}

/**
 * Stores the list returned by removeFavorite or addFavorite as the new favorites state, then
 * clears the pending video.
 */
private fun confirmFavoriteToggle(
    isAlreadyFavorite: Boolean,
    favoritesPreferences: FavoritesPreferences,
    videoPendingFavorite: ApiVideo,
    favoriteVideosState: MutableState<List<ApiVideo>>,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
) {
    favoriteVideosState.value =
        if (isAlreadyFavorite) {
            favoritesPreferences.removeFavorite(videoPendingFavorite)
        } else {
            favoritesPreferences.addFavorite(videoPendingFavorite)
        }
    pendingFavoriteVideoState.value = null
}

private fun clearPendingFavoriteVideo(pendingFavoriteVideoState: MutableState<ApiVideo?>) {
    pendingFavoriteVideoState.value = null
}

/**
 * Same key handling and layout as addChannelListItems, applied to the channels of the selected
 * category and scrolling categoryListState.
 */
private fun LazyListScope.addSelectedCategoryItems(
    selectedCategoryChannels: List<ApiChannel>,
    localChannelTitle: String,
    contentFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (ApiChannel, List<ApiChannel>, String) -> Unit,
    categoryListState: LazyListState,
    pendingFavoriteVideoState: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    itemsIndexed(selectedCategoryChannels, key = { _, channel -> channel.id }) { index, channel ->
        var channelItemFocused by remember { mutableStateOf(false) }

        Card(
            onClick = { onStartChannel(channel, selectedCategoryChannels, localChannelTitle) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2.dp)
                    .onFocusChanged { focusState ->
                        channelItemFocused = focusState.isFocused
                    }
                    // Move focus down into video list on Down key
                    .onKeyEvent { event ->
                        if (event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown) {
                            if (index < selectedCategoryChannels.size - 1) {
                                MainScope().launch {
                                    categoryListState.scrollToItem(index + 1)
                                    delay(80)
                                    contentFirstVideoFocusRequester.requestFocus()
                                }
                                true
                            } else {
                                false
                            }
                        } else {
                            if (event.key == Key.Back) {
                                menuFocusRestoreTrigger.value += 1
                            }
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                                if (event.key == Key.DirectionCenter && event.type == KeyEventType.KeyUp) {
                                    pendingFavoriteVideoState.value =
                                        ApiVideo(
                                            title = channel.name,
                                            description = channel.description.orEmpty(),
                                            streamUrl = channel.streamUrl,
                                        )
                                    true
                                } else if (event.type == KeyEventType.KeyDown) {
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        }
                    },
            colors =
                CardDefaults.colors(
                    containerColor = if (channelItemFocused) WiWiColors.blue else Color.Transparent,
                    focusedContainerColor = WiWiColors.blue,
                    contentColor = if (channelItemFocused) WiWiColors.white else WiWiColors.whiteMuted,
                    focusedContentColor = WiWiColors.white,
                ),
            shape =
                CardDefaults.shape(
                    shape = RoundedCornerShape(0.dp),
                    focusedShape = RoundedCornerShape(0.dp),
                ),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp, horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = CenterVertically,
            ) {
                Text(
                    text = channel.name,
                    color = WiWiColors.white,
                    style = WiWiTextStyle.channelName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier =
                        Modifier
                            .size(8.dp)
                            .background(WiWiColors.red, RoundedCornerShape(50)),
                )
            }
        }
    }
}

@Composable
private fun HomePageTitle(title: String) {
    Text(
        text = title,
        color = WiWiColors.white,
        style = WiWiTextStyle.pageTitle,
    )
}

/**
 * The title sits at the start, and a 2 dp divider fills the remaining width, aligned to the bottom
 * of the text.
 */
@Composable
private fun ChannelPageHeader(title: String) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = WiWiColors.blue,
            style = WiWiTextStyle.sectionTitle,
        )
        Spacer(Modifier.width(14.dp))
        Box(
            Modifier
                .weight(1f)
                .padding(bottom = 4.dp)
                .height(2.dp)
                .background(WiWiColors.divider),
        )
    }
}

// The hero banner on the home placeholder screen and the thumbnail card it lays
// out eight times. Thumbnail addresses come from buildYouTubeThumbnailUrl.
@Composable
private fun HomeHeroBanner(videos: List<ApiVideo>) {
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Fixed banner height; width is shared out among the tiles.
        val bannerHeight = 115.2.dp
        // Use Row with equal weights so total width fills the container exactly
        Row(
            modifier = Modifier.fillMaxWidth().height(bannerHeight),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Always draws HERO_TILE_COUNT tiles; indexes past the end of videos give null and
            // leave an empty surface tile.
            for (i in 0 until HERO_TILE_COUNT) {
                val video = videos.getOrNull(i)
                HeroThumbnailCard(
                    video = video,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }

        // Gradient overlay: bottom 40dp fading to background
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(40.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, WiWiColors.background),
                    ),
                ),
        )
    }
}

@Composable
private fun HeroThumbnailCard(
    video: ApiVideo?,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the video changes. A null video or a URL without a YouTube id gives no
    // address, and the tile keeps its plain surface background.
    val thumbnailUrl = remember(video) {
        video?.let { buildYouTubeThumbnailUrl(it.youtubeUrl) }
    }
    Box(
        modifier = modifier
            .background(WiWiColors.surface),
    ) {
        if (!thumbnailUrl.isNullOrBlank()) {
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = video?.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun StatusMessage(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 40.dp, top = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = WiWiColors.mutedText,
            style = WiWiTextStyle.statusBody,
        )
    }
}

@Composable
private fun ErrorSection(message: String) {
    // Shows the fixed load-error heading above the raw error message, centered.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 40.dp, top = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.home_load_error),
                color = WiWiColors.warning,
                style = WiWiTextStyle.errorTitle,
            )
            Spacer(modifier = Modifier.height(9.dp))
            Text(
                text = message,
                color = WiWiColors.mutedText,
                style = WiWiTextStyle.errorBody,
            )
        }
    }
}

@Composable
private fun PlaceholderSection(title: String) {
    // Centered title above a fixed string resource message.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 54.dp, end = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                color = WiWiColors.white,
                style = WiWiTextStyle.pageTitle
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.home_coming_soon),
                color = WiWiColors.mutedText,
                style = WiWiTextStyle.subtitle
            )
        }
    }
}

/**
 * The local channel always shows the country title; other channels show their own name.
 */
private fun channelDisplayTitle(channel: ApiChannel, localChannelTitle: String): String {
    return if (channel.id.equals("local", ignoreCase = true)) {
        localChannelTitle
    } else {
        channel.name
    }
}

// Interleaves the shuffled videos of each channel round-robin and drops duplicate videos.
private fun buildBalancedHomeChannel(channels: List<ApiChannel>): List<ApiVideo> {
    // Channels without videos are dropped, and both the channel order and each channel's video
    // order are shuffled, so every call can return a new sequence.
    val shuffledChannels = channels
        .filter { it.videos.isNotEmpty() }
        .shuffled()
        .map { channel -> channel.videos.shuffled() }

    val maximumVideoCount = shuffledChannels.maxOfOrNull { it.size } ?: 0
    val balancedVideos = mutableListOf<ApiVideo>()

    // Takes video number index from each channel in turn. For example, shuffled lists [a1, a2, a3]
    // and [b1] give a1, b1, a2, a3; shorter channels simply drop out once they run out.
    for (index in 0 until maximumVideoCount) {
        shuffledChannels.forEach { channelVideos ->
            channelVideos.getOrNull(index)?.let { balancedVideos += it }
        }
    }

    val seenVideos = HashSet<String>()
    // HashSet.add returns false for a key already seen, so only the first copy of a video
    // survives; the key is the YouTube id, or the raw URL when no id is found.
    return balancedVideos.filter { video ->
        val key = extractYouTubeVideoId(video.youtubeUrl) ?: video.youtubeUrl
        seenVideos.add(key)
    }
}

/**
 * Blank input gives null, and runCatching turns any parse failure into null. A host containing
 * youtu.be takes the last path segment; otherwise a v query parameter is used on any host, then
 * the segment after "shorts" or "embed". E.g. a watch URL with v=abc123&t=5 gives "abc123". Text
 * after ? or & is cut off, and a blank result becomes null.
 */
private fun extractYouTubeVideoId(youtubeUrl: String): String? {
    if (youtubeUrl.isBlank()) return null
    return runCatching {
        val uri = Uri.parse(youtubeUrl)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)

        when {
            host.contains("youtu.be") -> uri.lastPathSegment

            uri.getQueryParameter("v") != null -> uri.getQueryParameter("v")

            uri.pathSegments.contains("shorts") -> {
                val index = uri.pathSegments.indexOf("shorts")
                uri.pathSegments.getOrNull(index + 1)
            }

            uri.pathSegments.contains("embed") -> {
                val index = uri.pathSegments.indexOf("embed")
                uri.pathSegments.getOrNull(index + 1)
            }

            else -> null
        }
            ?.substringBefore("?")
            ?.substringBefore("&")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }.getOrNull()
}

/**
 * Builds a medium-size thumbnail address on YouTube's image host from the video id; it returns
 * null when no id can be extracted.
 */
private fun buildYouTubeThumbnailUrl(youtubeUrl: String): String? {
    val videoId = extractYouTubeVideoId(youtubeUrl) ?: return null
    return "https://i.ytimg.com/vi/$videoId/mqdefault.jpg"
}

/** Returns fixed English titles for the TV News and Podcasts channels. */
private fun wiwiEnglishChannelDisplayName(channel: ApiChannel): String {
    // Prefixed ids also match, e.g. "tv-news-ca" or "podcasts-rs"; every other id keeps its loaded
    // name.
    val id = channel.id.trim().lowercase(Locale.ROOT)
    return when {
        id == "tv-news" || id.startsWith("tv-news-") -> "TV News"
        id == "podcasts" || id.startsWith("podcasts-") -> "Podcasts"
        else -> channel.name
    }
}

/**
 * Uses the same id rule as the rename above, so every channel renamed to Podcasts is the one whose
 * podcast videos are filtered.
 */
private fun isPodcastsChannel(channel: ApiChannel): Boolean {
    val id = channel.id.trim().lowercase(Locale.ROOT)
    return id == "podcasts" || id.startsWith("podcasts-")
}
