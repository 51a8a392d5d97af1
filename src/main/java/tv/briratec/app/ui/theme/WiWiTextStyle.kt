/*
 * Defines the app's base text style and the named variants screens use, and builds the TV
 * typography from the base.
 */
package tv.briratec.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Typography

/** The app's base text style; screens copy it with their own size and weight. */
val wiWiMenuTextStyle = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 18.sp,
)

/** The named text styles the screens share. */
object WiWiTextStyle {
    // Each variant copies the base, so all keep the sans-serif family and change only size, line
    // height and weight.
    val screenTitle = wiWiMenuTextStyle.copy(fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Light)
    val screenStatusBody = wiWiMenuTextStyle.copy(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Light)
    val pageTitle = wiWiMenuTextStyle.copy(fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.Light)
    val sectionTitle = wiWiMenuTextStyle.copy(fontSize = 18.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
    val subtitle = wiWiMenuTextStyle.copy(fontSize = 16.sp, lineHeight = 21.sp, fontWeight = FontWeight.Light)
    val statusBody = wiWiMenuTextStyle.copy(fontSize = 16.sp, lineHeight = 21.sp)
    val errorTitle = wiWiMenuTextStyle.copy(fontSize = 20.sp, lineHeight = 25.sp, fontWeight = FontWeight.Medium)
    val errorBody = wiWiMenuTextStyle.copy(fontSize = 15.sp, lineHeight = 20.sp)
    // Menu items are the only style at 13sp, one step below the 14sp base.
    val menuItem = wiWiMenuTextStyle.copy(fontSize = 13.sp, lineHeight = 17.sp)
    val countryName = wiWiMenuTextStyle.copy(fontSize = 17.sp, lineHeight = 21.sp)
    val channelName = wiWiMenuTextStyle.copy(fontSize = 15.sp, lineHeight = 19.sp)
    val channelCardTitle = wiWiMenuTextStyle.copy(fontSize = 17.sp, lineHeight = 21.sp, fontWeight = FontWeight.Medium)
    val cardTitle = wiWiMenuTextStyle.copy(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    // At 11.5sp this is the smallest style, with line height 14sp.
    val cardMeta = wiWiMenuTextStyle.copy(fontSize = 11.5.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium)
    val cardBody = wiWiMenuTextStyle.copy(fontSize = 12.sp, lineHeight = 16.sp)
    val buttonLabel = wiWiMenuTextStyle.copy(fontSize = 16.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
    val buttonLeading = wiWiMenuTextStyle.copy(fontSize = 17.sp, lineHeight = 20.sp)
}

/**
 * Only bodyLarge and bodyMedium use the base style. All other typography roles keep the TV
 * Material defaults.
 */
val WiWiTypography = Typography(bodyLarge = wiWiMenuTextStyle, bodyMedium = wiWiMenuTextStyle)
