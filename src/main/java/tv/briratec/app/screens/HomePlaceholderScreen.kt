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
    val region = selectedCountry.region
    val context = LocalContext.current.applicationContext
    val channelPreferences = remember(context) { ChannelPreferences(context) }
    // Keyed on channelSelectionVersion too, so a bump from the caller rereads the disabled ids
    // from preferences.
    var disabledChannelIds by remember(region, channelSelectionVersion) {
        mutableStateOf(channelPreferences.disabledChannelIds(region))
    }
    val podcastPreferences = remember(context) { PodcastPreferences(context) }
    // Keyed only on region. Changes made here are written to state directly by the Settings
    // toggle.
    var disabledPodcastNames by remember(region) {
        mutableStateOf(podcastPreferences.disabledPodcastNames(region))
    }
    val favoritesPreferences = remember(context) { FavoritesPreferences(context) }
    var favoriteVideos by remember { mutableStateOf(favoritesPreferences.favorites) }
    var pendingFavoriteVideo by remember { mutableStateOf<ApiVideo?>(null) }
    val authRepository = remember { AuthRepository() }
    var currentUser by remember { mutableStateOf(authRepository.getCurrentUser()) }
    // The observed user replaces the snapshot taken at first composition.
    LaunchedEffect(Unit) {
        authRepository.observeCurrentUser().collect { user ->
            currentUser = user
        }
    }
    // A blank country name falls back to a title derived from the region code, for example " rs "
    // gives "Serbia". An unknown code uses displayName.
    val localChannelTitle = selectedCountry.name.trim().takeIf { it.isNotBlank() }
        ?: when (region.trim().uppercase(Locale.ROOT)) {
            "CA" -> "Canada"
            "MK" -> "Macedonia"
            "RS", "SR" -> "Serbia"
            else -> selectedCountry.displayName
        }
    val repository = remember { ChannelRepository() }
    val homeMenuFocusRequester = remember { FocusRequester() }
    val homeFirstVideoFocusRequester = remember { FocusRequester() }
    var menuFocusRestoreTrigger by remember { mutableStateOf(0) }
    BackHandler(enabled = false) {
        menuFocusRestoreTrigger += 1
    }
    val homeContentFocusRequester = remember { FocusRequester() }
    val contentFirstVideoFocusRequester = remember { FocusRequester() }
    val homeContentListState = rememberLazyListState()
    var homeFocusedChannelId by remember(region) { mutableStateOf<String?>(null) }
    var homeFocusedRowIndex by remember(region) { mutableStateOf<Int?>(null) }
    var homeSheetRequestedItem by remember(region) { mutableStateOf<Int?>(null) }

    // The request is reset to null after scrolling, so asking for the same row again changes the
    // key and relaunches this effect.
    LaunchedEffect(homeSheetRequestedItem) {
        val requestedItem = homeSheetRequestedItem ?: return@LaunchedEffect
        homeContentListState.scrollToItem(requestedItem, 0)
        homeSheetRequestedItem = null
    }

    var channelListAnchorId by remember { mutableStateOf<String?>(null) }
    val channelSelectionListState = rememberLazyListState()
    val categorySelectionListState = rememberLazyListState()

    var selectedSection by remember { mutableStateOf<HomeMenuSection>(HomeMenuSection.Home) }

    LaunchedEffect(selectedSection, homeFocusedRowIndex) {
        val rowIndex = homeFocusedRowIndex
        if (selectedSection == HomeMenuSection.Home && rowIndex != null) {
            homeContentListState.scrollToItem(rowIndex, 0)
        }
    }

    // Clearing the focused row when leaving Home lets the effect further down pick the first row
    // again on return.
    LaunchedEffect(selectedSection) {
        if (selectedSection != HomeMenuSection.Home) {
            homeFocusedChannelId = null
            homeFocusedRowIndex = null
        }
    }

    // The 80 ms delay gives the new page's first row time to attach its requester. requestFocus
    // throws if the requester is not attached, hence runCatching.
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
    var hasSignaledReady by remember { mutableStateOf(false) }

    // Clearing first keeps the previous region's categories from showing during the fetch. On
    // failure the list stays empty.
    LaunchedEffect(region) {
        categories = emptyList()
        categories = repository.getCategories(region).getOrElse { emptyList() }
    }

    // A region change always returns to Home and starts a fresh load. onReady fires once, after
    // the first load, whether it succeeded or failed.
    LaunchedEffect(region) {
        selectedSection = HomeMenuSection.Home
        isLoading = true
        channels = emptyList()
        errorMessage = null

        // Videos are deduplicated by YouTube id. If no id can be extracted, the raw URL is used
        // instead, so two identical URLs still collapse into one video.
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
                // A failure with no message still produces an error state, so the error branch
                // shows.
                errorMessage = error.message ?: "Unknown error"
                isLoading = false
            }
        if (!hasSignaledReady) {
            hasSignaledReady = true
            onReady()
        }
    }

    // Channel ids are compared in trimmed, lowercase form. Podcast names are filtered only inside
    // podcast channels; other channels pass through unchanged.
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
        // Every id lookup and set in this block uses this trimmed, lowercase form.
        fun normalizedId(channel: ApiChannel): String = channel.id.trim().lowercase(Locale.ROOT)

        // The local channel sorts by its localized title rather than its own name.
        fun displaySortKey(channel: ApiChannel): String {
            val title = if (channel.id.equals("local", ignoreCase = true)) localChannelTitle else channel.name
            return title.trim().lowercase(Locale.ROOT)
        }

        // Hero ids come from the first 8 channels in server order, before disabled channels are
        // filtered out. A disabled hero therefore leaves a gap and is not replaced by the ninth
        // channel.
        val heroIds = channels.take(HERO_TILE_COUNT).map { normalizedId(it) }.toSet()
        val heroChannels = visibleChannels.filter { normalizedId(it) in heroIds }
        val channelsById = visibleChannels.associateBy { normalizedId(it) }
        val assignedIds = heroChannels.map { normalizedId(it) }.toMutableSet()
        val byDisplayName = compareBy<ApiChannel> { displaySortKey(it) }.thenBy { normalizedId(it) }
        // Categories are ordered by sortOrder, then by title. A channel listed in several
        // categories appears only under the first, because assignedIds.add returns false for an id
        // already placed. Example: hero {a}, X(1,[b,c]), Y(2,[c,d]) and an unlisted e give a, b,
        // c, d, e.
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
        // Channels in no category and not among the heroes go last, sorted by title and then by
        // id.
        val remainingChannels = visibleChannels
            .filter { normalizedId(it) !in assignedIds }
            .sortedWith(byDisplayName)
        heroChannels + categoryChannels + remainingChannels
    }

    // If the open channel is disabled or vanishes after a reload, fall back to Home.
    LaunchedEffect(visibleChannels, selectedSection) {
        val selectedChannel = selectedSection as? HomeMenuSection.Channel ?: return@LaunchedEffect
        if (visibleChannels.none { it.id.equals(selectedChannel.channelId, ignoreCase = true) }) {
            selectedSection = HomeMenuSection.Home
        }
    }

    // The same fallback applies to a category once none of its channels remain visible.
    LaunchedEffect(visibleChannels, selectedSection) {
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

    val selectedCategoryChannels = remember(visibleChannels, selectedSection) {
        val category = selectedSection as? HomeMenuSection.Category
        if (category == null) {
            emptyList()
        } else {
            visibleChannels.filter { it.id.trim().lowercase(Locale.ROOT) in category.channelIds }
        }
    }

    // Channels without videos never get a home row.
    val homeChannels = remember(menuChannels) { menuChannels.filter { it.videos.isNotEmpty() } }

    // The flag keeps initial focus to a single request, made after the first non-empty load while
    // on Home.
    var hasRequestedInitialFocus by remember { mutableStateOf(false) }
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

    // The favorites row is always appended, even when it holds no videos.
    val favoritesChannel = remember(favoriteVideos) {
        ApiChannel(
            id = WIWI_FAVORITES_CHANNEL_ID,
            name = "Favorites",
            sourceType = "favorites",
            videos = favoriteVideos,
        )
    }
    val homeChannelsWithFavorites = remember(homeChannels, favoritesChannel) { homeChannels + favoritesChannel }

    // The list starts at the anchor channel. If there is no anchor, or it is not among the home
    // rows, the list is empty.
    val channelListChannels = remember(homeChannels, channelListAnchorId) {
        val anchorId = channelListAnchorId
        if (anchorId != null) {
            val anchorIndex = homeChannels.indexOfFirst { it.id.equals(anchorId, ignoreCase = true) }
            if (anchorIndex >= 0) homeChannels.subList(anchorIndex, homeChannels.size) else emptyList()
        } else {
            emptyList()
        }
    }

    // The list is first scrolled to the top. From then on, the selected section follows whichever
    // row is first visible.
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

    // Only channels whose sourceType is "api_feed" feed the balanced home list.
    val homeChannelVideos = remember(visibleChannels) {
        buildBalancedHomeChannel(visibleChannels.filter { it.sourceType == "api_feed" })
    }
    val heroVideos = remember(homeChannelVideos) { homeChannelVideos.take(HERO_TILE_COUNT) }

    val pageTitle = when (val section = selectedSection) {
        HomeMenuSection.Home -> stringResource(R.string.home_watch_your_channel)
        is HomeMenuSection.Category -> section.title
        is HomeMenuSection.Channel ->
            if (section.channelId.equals("local", ignoreCase = true)) localChannelTitle else section.title
        HomeMenuSection.Favorites -> "Favorites"
        HomeMenuSection.Settings -> "Settings"
    }

    // Settings replaces the whole screen and returns early, so everything declared below it,
    // including its effects, is not composed while Settings is open.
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
                // The id is stored trimmed and lowercased, the same form the visible-channel
                // filter compares against. It is persisted before state is updated.
                val updated = if (normalizedId in disabledChannelIds) {
                    disabledChannelIds - normalizedId
                } else {
                    disabledChannelIds + normalizedId
                }
                channelPreferences.setDisabledChannelIds(region, updated)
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
                podcastPreferences.setDisabledPodcastNames(region, updated)
                disabledPodcastNames = updated
            },
            favoriteVideos.size,
            {
                // The favorites are reread after clearing, rather than assumed to be empty.
                favoritesPreferences.clearFavorites()
                favoriteVideos = favoritesPreferences.favorites
            },
            currentUser,
            {
                authRepository.signOut()
                selectedSection = HomeMenuSection.Home
                onSignedOut()
            },
            {
                selectedSection = HomeMenuSection.Home
                onSignInClick()
            },
        )
        return
    }

    // With nothing focused yet, the first home row is treated as focused, so the menu highlight
    // has a target.
    LaunchedEffect(selectedSection, homeChannels) {
        if (selectedSection == HomeMenuSection.Home && homeFocusedChannelId == null && homeChannels.isNotEmpty()) {
            homeFocusedChannelId = homeChannels.first().id
            homeFocusedRowIndex = 0
        }
    }

    // While browsing the home rows, the side menu highlights the channel of the focused row.
    val homeMenuSelectedSection: HomeMenuSection = when {
        // The favorites row is not in visibleChannels, so it is matched by its fixed id.
        selectedSection == HomeMenuSection.Home && homeFocusedChannelId == WIWI_FAVORITES_CHANNEL_ID ->
            HomeMenuSection.Favorites
        // If the focused row's channel is no longer visible, the menu falls back to highlighting
        // Home.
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

    // A menu pick that matches a home row (a channel or Favorites) stays on Home and scrolls to
    // that row. Any other pick switches the section. Channels with no videos have no row, so they
    // open as their own section.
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
        // Category and Settings picks switch the section directly; other picks go through
        // navigateHomeSheet. The focus target into the content exists only when home rows are
        // shown.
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
            focusRestoreTrigger = menuFocusRestoreTrigger,
        )
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(WiWiColors.CardBorder.copy(alpha = 0.55f)),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(start = 28.dp, top = 18.dp, end = 24.dp),
        ) {
            // Loading and error states take precedence over any section's content.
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
                    // Delegated state cannot be smart-cast, so the elvis keeps the type non-null.
                    // Its fallback is never reached here.
                    ErrorSection(errorMessage ?: "")
                }
                selectedSection == HomeMenuSection.Home -> {
                    if (homeChannels.isEmpty()) {
                        HomePageTitle(pageTitle)
                        Spacer(modifier = Modifier.height(22.dp))
                        StatusMessage(stringResource(R.string.home_no_videos))
                    } else {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The 132 dp bottom padding lets the last row scroll above the fade
                            // and banner drawn over the bottom of the list.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = homeContentListState,
                                contentPadding = PaddingValues(top = 20.dp, bottom = 132.dp),
                                verticalArrangement = Arrangement.spacedBy(22.dp),
                            ) {
                                // Only row 0 carries the initial-focus requester. Focusing a row
                                // updates the side-menu highlight.
                                itemsIndexed(homeChannelsWithFavorites) { rowIndex, channel ->
                                    HomeChannelRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstVideoFocusRequester = if (rowIndex == 0) homeFirstVideoFocusRequester else null,
                                        onVideoClick = { videoIndex ->
                                            onStartChannel(channel.id, channel.videos, videoIndex)
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {
                                            homeFocusedChannelId = channel.id
                                            homeFocusedRowIndex = rowIndex
                                        },
                                        onMenuRequested = { menuFocusRestoreTrigger += 1 },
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
                                // Row focus is not reported here, so the menu keeps highlighting
                                // the category.
                                itemsIndexed(selectedCategoryChannels) { rowIndex, channel ->
                                    HomeChannelRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstVideoFocusRequester = if (rowIndex == 0) contentFirstVideoFocusRequester else null,
                                        onVideoClick = { videoIndex ->
                                            onStartChannel(channel.id, channel.videos, videoIndex)
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {},
                                        onMenuRequested = { menuFocusRestoreTrigger += 1 },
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
                                    HomeChannelRow(
                                        title = if (channel.id.equals("local", ignoreCase = true)) {
                                            localChannelTitle
                                        } else {
                                            channel.name
                                        },
                                        videos = channel.videos,
                                        firstVideoFocusRequester = if (rowIndex == 0) contentFirstVideoFocusRequester else null,
                                        onVideoClick = { videoIndex ->
                                            onStartChannel(channel.id, channel.videos, videoIndex)
                                        },
                                        onVideoLongClick = { video -> pendingFavoriteVideo = video },
                                        onRowFocused = {},
                                        onMenuRequested = { menuFocusRestoreTrigger += 1 },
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

    // A local copy gives the dialog lambdas a non-null value, since delegated state cannot be
    // smart-cast.
    val videoPendingFavorite = pendingFavoriteVideo
    if (videoPendingFavorite != null) {
        // Favorite membership is decided by youtubeUrl alone.
        val isAlreadyFavorite = favoriteVideos.any { it.youtubeUrl == videoPendingFavorite.youtubeUrl }
        WiWiFavoriteConfirmDialog(
            videoPendingFavorite.title,
            isAlreadyFavorite,
            {
                if (isAlreadyFavorite) {
                    favoritesPreferences.removeFavorite(videoPendingFavorite)
                } else {
                    favoritesPreferences.addFavorite(videoPendingFavorite)
                }
                // The list is reread from preferences after the change, so state matches what was
                // stored.
                favoriteVideos = favoritesPreferences.favorites
                pendingFavoriteVideo = null
            },
            { pendingFavoriteVideo = null },
        )
    }
}

/**
 * This count sets both the hero channel ids and the number of hero videos.
 */
private const val HERO_TILE_COUNT = 8

// Channel id of the favorites row appended after the home channels.
private const val WIWI_FAVORITES_CHANNEL_ID = "wiwi_favorites"
