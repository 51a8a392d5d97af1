/*
 * Builds the app's root screen as three stacked layers: the home screen, an onboarding overlay and
 * a splash on top. A single onboardingStep state drives the overlay through tutorial, country
 * choice, channel choice and sign-in, and each screen's callback sets the next step. The selected
 * country is shared by home, the channel loaders and the preference writes. The splash waits for
 * home to report ready, and the overlay is composed only after the splash has finished, so
 * onboarding never appears under the splash.
 */
package tv.briratec.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import tv.briratec.app.data.model.ApiChannelCategory
import tv.briratec.app.data.repository.ChannelPreferences
import tv.briratec.app.data.repository.ChannelRepository
import tv.briratec.app.data.repository.CountryRepository
import tv.briratec.app.data.repository.FavoritesPreferences
import tv.briratec.app.data.repository.OnboardingPreferences
import tv.briratec.app.data.repository.PodcastPreferences
import tv.briratec.app.model.WiWiChannel
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.model.toWiWiChannel
import tv.briratec.app.player.PlayerActivity
import tv.briratec.app.screens.AppTutorialScreen
import tv.briratec.app.screens.ChannelSelectionScreen
import tv.briratec.app.screens.CountryScreen
import tv.briratec.app.screens.GoogleQrSignInScreen
import tv.briratec.app.screens.HomePlaceholderScreen
import tv.briratec.app.screens.SignInScreen
import tv.briratec.app.screens.SplashScreen
import tv.briratec.app.ui.theme.WiWiColors

/**
 * Holds all navigation state locally in remembered values instead of a navigation graph, so every
 * screen change is a state write inside this function.
 */
@Composable
fun WiWiApp() {
    val context = LocalContext.current
    // Preferences objects are built from the application context, and the remembered one is keyed
    // on it so it survives recomposition.
    val appContext = context.applicationContext
    val coroutineScope = rememberCoroutineScope()
    // Starts from the built-in Macedonia value so home has a country before the remote list
    // arrives.
    var selectedCountry by remember { mutableStateOf(WiWiCountry.Macedonia) }
    var showSplash by remember { mutableStateOf(true) }
    var homeReady by remember { mutableStateOf(false) }
    val countryRepository = remember { CountryRepository() }
    val channelRepository = remember { ChannelRepository() }
    val onboardingPreferences = remember(appContext) { OnboardingPreferences(appContext) }
    // Completion is read once, on first composition; a finished onboarding starts at Done and the
    // overlay is skipped.
    var onboardingStep by remember {
        mutableStateOf(
            if (onboardingPreferences.isCompleted()) OnboardingStep.Done else OnboardingStep.Tutorial
        )
    }
    var onboardingChannels by remember { mutableStateOf<List<WiWiChannel>>(emptyList()) }
    var onboardingCategories by remember { mutableStateOf<List<ApiChannelCategory>>(emptyList()) }
    // A separate flag is needed because an empty category list can be a real result, so emptiness
    // alone cannot show that loading finished.
    var onboardingCategoriesLoaded by remember { mutableStateOf(false) }
    // Bumped after each confirmed selection and passed to home as channelSelectionVersion.
    var channelSelectionVersion by remember { mutableStateOf(0) }
    // Number of distinct picked ids after normalising, shown by the sign-in screen.
    var onboardingSelectedChannelCount by remember { mutableStateOf(0) }

    // Runs once; if the fetch fails, getOrNull yields null and the default country stays,
    // otherwise the remote entry with region "mk" replaces it.
    LaunchedEffect(Unit) {
        val remoteCountries = countryRepository.getCountries().getOrNull()
        remoteCountries?.firstOrNull { it.region == "mk" }?.let { mk ->
            selectedCountry = mk
        }
    }

    // Re-runs whenever the step or country changes, but fetches only on the channel step; a failed
    // fetch gives an empty list.
    LaunchedEffect(onboardingStep, selectedCountry) {
        if (onboardingStep == OnboardingStep.SelectChannels) {
            onboardingChannels = channelRepository.getChannels(selectedCountry.region)
                .getOrNull()
                ?.map { it.toWiWiChannel() }
                ?: emptyList()
        }
    }

    // Kept apart from the channel effect so both requests run concurrently; the loaded flag is set
    // even when the fetch fails.
    LaunchedEffect(onboardingStep, selectedCountry) {
        if (onboardingStep == OnboardingStep.SelectChannels) {
            onboardingCategories = channelRepository.getCategories(selectedCountry.region).getOrNull() ?: emptyList()
            onboardingCategoriesLoaded = true
        }
    }

    // Children draw in order, so the splash sits above the overlay and the overlay above home.
    Box(
        modifier = Modifier.fillMaxSize().background(WiWiColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Home is composed from the start beneath the overlays so it can load and report
        // onReady, which the splash waits on through homeReady.
        HomePlaceholderScreen(
            selectedCountry = selectedCountry,
            onCountryChanged = { selectedCountry = it },
            onStartChannel = { channelTitle, videos, startIndex ->
                PlayerActivity.start(context, channelTitle, videos, startIndex)
            },
            onReady = { homeReady = true },
            channelSelectionVersion = channelSelectionVersion,
            onSignInClick = { onboardingStep = OnboardingStep.SignIn }
        )

        // Keeping the overlay out until the splash ends means its screens start only after the
        // splash is gone.
        if (!showSplash) {
            if (onboardingStep != OnboardingStep.Done) {
                // The opaque background hides home while an onboarding step is shown.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(WiWiColors.background),
                    contentAlignment = Alignment.TopStart
                ) {
                    when (onboardingStep) {
                        OnboardingStep.Tutorial -> {
                            AppTutorialScreen(
                                onFinished = { onboardingStep = OnboardingStep.SelectCountry }
                            )
                        }

                        OnboardingStep.SelectCountry -> {
                            CountryScreen(
                                onCountrySelected = { country ->
                                    selectedCountry = country
                                    onboardingStep = OnboardingStep.SelectChannels
                                }
                            )
                        }

                        OnboardingStep.SelectChannels -> {
                            // Waits for both lists; ids are trimmed and lowercased on both sides,
                            // so channels [" A", "b"] with picks ["a"] give disabled {"b"} and a
                            // count of 1. The order matters: disabled ids are saved and completion
                            // is marked before the version bump lets home reload with the new
                            // selection.
                            if (onboardingChannels.isNotEmpty() && onboardingCategoriesLoaded) {
                                ChannelSelectionScreen(
                                    onContinue = { selectedIds ->
                                        // Every channel that was not picked is stored as disabled
                                        val channelIds = onboardingChannels.map { it.id.trim().lowercase() }.toSet()
                                        val selected = selectedIds.map { it.trim().lowercase() }.toSet()
                                        val disabled = channelIds - selected
                                        ChannelPreferences(appContext).saveDisabledChannelIds(
                                            region = selectedCountry.region,
                                            disabledChannelIds = disabled
                                        )
                                        onboardingPreferences.setCompleted()
                                        channelSelectionVersion++
                                        onboardingSelectedChannelCount = selectedIds
                                            .map { it.trim().lowercase() }
                                            .toSet()
                                            .size
                                        onboardingStep = OnboardingStep.SignIn
                                    },
                                    channels = onboardingChannels,
                                    categories = onboardingCategories,
                                    countryDisplayName = selectedCountry.name
                                )
                            }
                        }

                        // Guest continue ends onboarding without any cloud merge; the home sign-in
                        // button also jumps back here after Done, which reopens the overlay.
                        OnboardingStep.SignIn -> {
                            SignInScreen(
                                selectedChannelCount = onboardingSelectedChannelCount,
                                onGoogleSignIn = { onboardingStep = OnboardingStep.GoogleQrPairing },
                                onGuestContinue = { onboardingStep = OnboardingStep.Done }
                            )
                        }

                        // The merges run one after another in the launched coroutine while the
                        // step is set to Done at once, so the overlay closes without waiting for
                        // them; the region used is the one current when each merge call runs.
                        OnboardingStep.GoogleQrPairing -> {
                            GoogleQrSignInScreen(
                                onSignedIn = { user ->
                                    coroutineScope.launch {
                                        FavoritesPreferences(appContext).mergeFromCloudOnSignIn(user.uid)
                                        ChannelPreferences(appContext).mergeFromCloudOnSignIn(user.uid, selectedCountry.region)
                                        PodcastPreferences(appContext).mergeFromCloudOnSignIn(user.uid, selectedCountry.region)
                                    }
                                    onboardingStep = OnboardingStep.Done
                                },
                                onCancel = { onboardingStep = OnboardingStep.SignIn }
                            )
                        }

                        // This branch only makes the when cover every step; the outer check keeps
                        // Done from reaching it.
                        OnboardingStep.Done -> Unit
                    }
                }
            }
        }

        // Fades over 420 ms once the splash calls onFinished, which it is given homeReady to
        // decide; clearing showSplash also lets the overlay compose.
        AnimatedVisibility(
            visible = showSplash,
            exit = fadeOut(animationSpec = tween(durationMillis = 420))
        ) {
            SplashScreen(
                contentReady = homeReady,
                onFinished = { showSplash = false }
            )
        }
    }
}

/**
 * Steps of the onboarding flow: Tutorial, SelectCountry and SelectChannels run in order into
 * SignIn, which leads to Done directly or through GoogleQrPairing, whose cancel returns to SignIn.
 */
private enum class OnboardingStep {
    Tutorial,
    SelectCountry,
    SelectChannels,
    SignIn,
    GoogleQrPairing,
    Done,
}
