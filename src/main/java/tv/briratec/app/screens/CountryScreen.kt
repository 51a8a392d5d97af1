/*
 * Shows a full-screen country picker for a TV interface. It loads the country list once from a
 * repository and shows loading, error or empty status text until a list is ready; otherwise it
 * shows a narrow scrolling column of cards, and clicking a card hands that country to the caller.
 * CountryScreen owns all the state, while CountryStatus and CountryCard only draw what they are
 * given. Once a non-empty list arrives, focus moves to the first card through a FocusRequester
 * that only the index-0 card attaches. A large outlined logo is drawn first in the same box, so
 * the title and list sit on top of it.
 */
package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.briratec.app.components.CountryFlag
import tv.briratec.app.components.WiWiOutlineLogo
import tv.briratec.app.data.repository.CountryRepository
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiFocusScale
import tv.briratec.app.ui.theme.WiWiTextStyle

@Composable
fun CountryScreen(
    onCountrySelected: (WiWiCountry) -> Unit
) {
    // remember keeps the repository, focus requester and state holders across recompositions;
    // without it each recomposition would build a fresh repository and reset the list.
    val repository = remember { CountryRepository() }
    val firstCardFocusRequester = remember { FocusRequester() }
    var countries by remember { mutableStateOf<List<WiWiCountry>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition. Both
    // Result branches clear isLoading, so the when below always leaves the loading state. On
    // failure the list is emptied, and a null exception message falls back to fixed text.
    LaunchedEffect(Unit) {
        isLoading = true
        errorMessage = null
        repository.getCountries()
            .onSuccess {
                countries = it
                isLoading = false
            }
            .onFailure {
                countries = emptyList()
                errorMessage = it.message ?: "Unable to load countries"
                isLoading = false
            }
    }

    // Move focus to the first card once the list has been laid out.
    LaunchedEffect(countries) {
        // Keyed on the list, this runs again whenever a new list instance is assigned.
        // requestFocus can throw if the first card's modifier is not attached yet, so runCatching
        // swallows that failure and focus stays where it was.
        if (countries.isNotEmpty()) {
            delay(150)
            runCatching { firstCardFocusRequester.requestFocus() }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background)
    ) {
        // Logo size follows the available space; for example, a 960dp by 540dp box gives a 950.4dp
        // by 334.8dp logo, centred behind the content.
        val logoWidth = maxWidth * 0.99f
        val logoHeight = maxHeight * 0.62f

        WiWiOutlineLogo(
            modifier = Modifier.align(Alignment.Center),
            width = logoWidth,
            height = logoHeight,
            outlineColor = WiWiColors.blue,
            fillColor = WiWiColors.background,
            strokeWidth = 2.dp,
            outlineAlpha = 0.55f
        )

        // Declared after the logo, so it draws above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 64.dp, end = 64.dp, top = 28.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(88.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Choose your country",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = WiWiTextStyle.screenTitle,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(14.dp))

            // Branch order matters. Loading wins over everything else. The error check comes
            // before the empty check because a failure also empties the list, so the error text
            // shows instead of the "no countries" message.
            when {
                isLoading -> {
                    CountryStatus("Loading countries…")
                }

                errorMessage != null -> {
                    // The branch already tested for non-null, but a delegated var cannot be
                    // smart-cast, so the elvis operator supplies a non-null String.
                    CountryStatus(errorMessage ?: "", warning = true)
                }

                countries.isEmpty() -> {
                    CountryStatus("No active countries are available.")
                }

                else -> {
                    // weight(1f) gives the list only the height left below the title, so it
                    // scrolls instead of overflowing; the 300dp width holds the 260dp cards.
                    LazyColumn(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .width(300.dp)
                            .weight(1f),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // LazyColumn keys must be unique, so two countries with the same region
                        // would make it throw. Only index 0 receives the shared requester that the
                        // focus effect above targets.
                        itemsIndexed(countries, key = { _, country -> country.region }) { index, country ->
                            CountryCard(
                                country = country,
                                focusRequester = if (index == 0) firstCardFocusRequester else null,
                                onClick = { onCountrySelected(country) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centred message placed 64dp below the spacer. warning switches the text from the muted colour to
 * the warning colour.
 */
@Composable
private fun CountryStatus(message: String, warning: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 64.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text = message,
            color = if (warning) WiWiColors.warning else WiWiColors.mutedText,
            textAlign = TextAlign.Center,
            style = WiWiTextStyle.screenStatusBody
        )
    }
}

@Composable
private fun CountryCard(
    country: WiWiCountry,
    focusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    val baseModifier = Modifier
        .width(260.dp)
        .height(52.dp)
    // The modifier is attached only when a requester is passed, so no other card competes for the
    // first card's requester.
    val cardModifier = if (focusRequester != null) {
        baseModifier.focusRequester(focusRequester)
    } else {
        baseModifier
    }

    // Each card state has its own look: resting cards have a 1dp border and no scale, focused
    // cards get a 3dp blue border and the prominent scale, and pressed cards turn blue with a 3dp
    // onPrimary border. The same shape is used for every state, so corners do not change while
    // focus moves.
    Card(
        onClick = onClick,
        modifier = cardModifier,
        colors = CardDefaults.colors(
            containerColor = WiWiColors.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = WiWiColors.focusSurface,
            focusedContentColor = MaterialTheme.colorScheme.onSurface,
            pressedContainerColor = WiWiColors.blue,
            pressedContentColor = MaterialTheme.colorScheme.onPrimary
        ),
        border = CardDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, WiWiColors.cardBorder),
                shape = shape
            ),
            focusedBorder = Border(
                border = BorderStroke(3.dp, WiWiColors.blue),
                shape = shape
            ),
            pressedBorder = Border(
                border = BorderStroke(3.dp, MaterialTheme.colorScheme.onPrimary),
                shape = shape
            )
        ),
        shape = CardDefaults.shape(
            shape = shape,
            focusedShape = shape,
            pressedShape = shape
        ),
        scale = CardDefaults.scale(
            scale = 1.0f,
            focusedScale = WiWiFocusScale.Prominent,
            pressedScale = WiWiFocusScale.Pressed
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            CountryFlag(
                country = country,
                width = 34.dp,
                height = 21.dp
            )

            Spacer(Modifier.width(16.dp))

            // A single line keeps long names from growing past the fixed 52dp card height.
            Text(
                text = country.displayName,
                color = MaterialTheme.colorScheme.onSurface,
                style = WiWiTextStyle.countryName,
                maxLines = 1
            )
        }
    }
}
