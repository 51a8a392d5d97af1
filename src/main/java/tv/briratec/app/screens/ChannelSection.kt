/*
 * Groups a titled list of channels for display and marks whether the section is a country
 * grouping.
 */
package tv.briratec.app.screens

import tv.briratec.app.model.WiWiChannel

internal data class ChannelSection(
    val title: String,
    val isCountrySection: Boolean,
    val channels: List<WiWiChannel>,
)
