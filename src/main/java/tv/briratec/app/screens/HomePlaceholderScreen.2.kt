package tv.briratec.app.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.google.firebase.auth.FirebaseUser
import tv.briratec.app.components.HomeMenuSection
import tv.briratec.app.data.model.ApiChannel
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.data.model.ApiVideo
import tv.briratec.app.data.repository.AuthRepository
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.data.repository.PodcastPreferences
import tv.briratec.app.model.WiWiCountry

/**
 * These helpers only read or write the state's value. The caller owns each MutableState, and every
 * write goes to that shared holder.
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
 * Each call yields a value different from the last, for example 3 becomes 4, so repeated requests
 * are never merged. At Int.MAX_VALUE the sum wraps to Int.MIN_VALUE, which still differs.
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

private fun normalizeChannelId(channel: ApiChannel): String {
    // This uses the same trim and lowercase rule as the disabled-channel set, so a normalized id
    // can be tested against it directly.
    return channel.id.trim().lowercase()
}

private fun displaySortKey(
    channel: ApiChannel,
    localChannelTitle: String,
): String {
    // The sort key ignores case and surrounding spaces, so " Sports" and "sports" sort as equal.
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

private fun resetToHome(selectedSection: MutableState<HomeMenuSection>) {
    writeSelectedSection(selectedSection, HomeMenuSection.Home)
}

private fun toggleChannelDisabled(
    channelPreferences: ChannelPreferences,
    region: String,
    visibleChannels: List<ApiChannel>,
    disabledChannelIds: MutableState<Set<String>>,
    channelId: String,
) {
    // Ids are stored trimmed and lowercased, so " News " and "news" toggle the same entry. A
    // caller's raw id never reaches the set.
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
    // The in-memory state is updated before the same set is persisted for this region, so both
    // always hold an identical value.
    writeDisabledChannelIds(disabledChannelIds, nextDisabledChannelIds)
    channelPreferences.saveDisabledChannelIds(region, nextDisabledChannelIds)
}

private fun togglePodcastDisabled(
    podcastPreferences: PodcastPreferences,
    region: String,
    disabledPodcastNames: MutableState<Set<String>>,
    podcastName: String,
) {
    val normalizedName = podcastName.trim().lowercase()
    // Podcast names use the same trim and lowercase rule as channel ids. Unlike channels, there is
    // no guard here, so every podcast can be disabled.
    val nextDisabledNames = if (normalizedName in readDisabledPodcastNames(disabledPodcastNames)) {
        readDisabledPodcastNames(disabledPodcastNames) - normalizedName
    } else {
        readDisabledPodcastNames(disabledPodcastNames) + normalizedName
    }
    writeDisabledPodcastNames(disabledPodcastNames, nextDisabledNames)
    podcastPreferences.saveDisabledPodcastNames(region, nextDisabledNames)
}

private fun clearFavoriteVideos(
    favoritesPreferences: FavoritesPreferences,
    favoriteVideos: MutableState<List<ApiVideo>>,
) {
    // The state takes whatever list clearFavorites returns, so it mirrors the stored favorites
    // rather than being forced to empty.
    writeFavoriteVideos(favoriteVideos, favoritesPreferences.clearFavorites())
}

private fun signOutAndResetHome(
    authRepository: AuthRepository,
    selectedSection: MutableState<HomeMenuSection>,
    onSignedOut: () -> Unit,
) {
    // Sign-out comes first, and the callback runs only after the section is back to Home.
    authRepository.signOut()
    resetToHome(selectedSection)
    onSignedOut()
}

private fun openSignIn(
    selectedSection: MutableState<HomeMenuSection>,
    onSignInClick: () -> Unit,
) {
    // The section is reset to Home before the sign-in callback runs.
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
    when {
        section == HomeMenuSection.Home -> {
            writeSelectedSection(selectedSection, HomeMenuSection.Home)
            writeHomeFocusedChannelId(homeFocusedChannelId, null)
            writeHomeFocusedRowIndex(homeFocusedRowIndex, null)
            // Returning Home clears both focus markers and asks the sheet for the first item.
            writeHomeSheetRequestedItem(homeSheetRequestedItem, 0)
        }
        section is HomeMenuSection.Channel -> {
            // Matching ignores case, but the id written below is the one stored on the channel,
            // not the id from the section.
            val requestedIndex = homeChannels.indexOfFirst {
                it.id.equals(section.channelId, ignoreCase = true)
            }
            // When no channel matches, nothing changes, not even the selected section.
            if (requestedIndex >= 0) {
                writeSelectedSection(selectedSection, HomeMenuSection.Home)
                writeHomeFocusedChannelId(homeFocusedChannelId, homeChannels[requestedIndex].id)
                writeHomeFocusedRowIndex(homeFocusedRowIndex, requestedIndex)
                writeHomeSheetRequestedItem(homeSheetRequestedItem, requestedIndex)
            }
        }
        section == HomeMenuSection.Favorites -> {
            // The favorites row is looked up in the list that includes it, which is the same list
            // the sheet rows are built from.
            val favoritesIndex = homeChannelsWithFavorites.indexOfFirst {
                it.id == "wiwi_favorites"
            }
            if (favoritesIndex >= 0) {
                writeSelectedSection(selectedSection, HomeMenuSection.Home)
                writeHomeFocusedChannelId(homeFocusedChannelId, "wiwi_favorites")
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
    // Settings only changes the selected section. Every other section is routed through the home
    // sheet navigator.
    if (section == HomeMenuSection.Settings) {
        writeSelectedSection(selectedSection, section)
    } else {
        navigateHomeSheet(section)
    }
}

private fun LazyListScope.buildChannelRows(
    homeChannelsWithFavorites: List<ApiChannel>,
    localChannelTitle: String,
    homeFirstVideoFocusRequester: FocusRequester,
    onStartChannel: (List<ApiChannel>, Int, String?) -> Unit,
    homeFocusedChannelId: MutableState<String?>,
    homeFocusedRowIndex: MutableState<Int?>,
    channelListState: LazyListState,
    pendingFavoriteVideo: MutableState<ApiVideo?>,
    menuFocusRestoreTrigger: MutableState<Int>,
) {
    // Rows are keyed by channel id, so ids must be unique within the list, because Compose rejects
    // duplicate keys. The pending favorite indicator is passed to every row only while the focused
    // channel id is "wiwi_favorites"; otherwise it is null.
    itemsIndexed(
        items = homeChannelsWithFavorites,
        key = { _, channel -> channel.id },
    ) { rowIndex, channel ->
        ChannelRow(
            channel = channel,
            localChannelTitle = localChannelTitle,
            requestInitialFocus = false,
            firstItemFocusRequester = homeFirstVideoFocusRequester,
            onStartChannel = { focusedVideoId ->
                onStartChannel(
                    homeChannelsWithFavorites,
                    rowIndex,
                    focusedVideoId,
                )
            },
            onVideoFocused = { focusedChannel, _ ->
                writeHomeFocusedChannelId(homeFocusedChannelId, focusedChannel.id)
                writeHomeFocusedRowIndex(homeFocusedRowIndex, rowIndex)
            },
            onUpAtFirstItem = {
                channelListState.scrollProgrammatically {
                    // Moving up past the first item scrolls the list to the top, drops any pending
                    // favorite indicator and bumps the restore counter so observers see a new
                    // value.
                    scrollToItem(0)
                }
                writePendingFavoriteVideo(pendingFavoriteVideo, null)
                bumpMenuFocusRestoreTrigger(menuFocusRestoreTrigger)
            },
            favoriteIndicatorVideo = readPendingFavoriteVideo(pendingFavoriteVideo)
                ?.takeIf { readHomeFocusedChannelId(homeFocusedChannelId) == "wiwi_favorites" },
            onFavoriteIndicatorFocusLeft = {
                writePendingFavoriteVideo(pendingFavoriteVideo, null)
                bumpMenuFocusRestoreTrigger(menuFocusRestoreTrigger)
            },
        )
    }
}
