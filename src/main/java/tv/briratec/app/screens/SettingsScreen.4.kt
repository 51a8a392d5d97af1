package tv.briratec.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import tv.briratec.app.components.CountryFlag
import tv.briratec.app.model.WiWiCountry
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * The ColumnScope receiver lets this be called directly inside a Card content lambda.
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

        // The weighted spacer takes all leftover width, pinning the divider and "Change region" to
        // the end edge.
        Spacer(modifier = Modifier.weight(1f))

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

@Composable
private fun SettingsMenuCard(
    title: String,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // The same shape is reused for focused and pressed states so the corners never change as focus
    // moves.
    val shape = RoundedCornerShape(10.dp)
    val baseModifier = Modifier
        .fillMaxWidth()
        .height(34.dp)
    // The focus requester is attached only when one is passed, so most menu cards can omit it.
    val modifier = if (focusRequester != null) {
        baseModifier.focusRequester(focusRequester)
    } else {
        baseModifier
    }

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
            focusedScale = 1.03f,
            pressedScale = 0.985f,
        ),
        border = CardDefaults.border(
            border = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
            focusedBorder = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
            pressedBorder = Border(border = BorderStroke(0.dp, Color.Transparent), shape = shape),
        ),
    ) {
        // Title colour and weight follow selection, not focus; focus styling comes from the Card
        // colours.
        settingsMenuCardContent(selected = selected, title = title)
    }
}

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
        // When unselected the bar has zero height but keeps its 3dp width, so unselected titles
        // start 3dp in. With the 9dp spacer below, a selected title shifts right by 9dp more.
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
