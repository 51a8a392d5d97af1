/*
 * Describes a channel as the pickers show it and converts backend channels into it.
 */
package tv.briratec.app.model

import tv.briratec.app.data.model.ApiChannel

/** A channel as the pickers show it. */
data class WiWiChannel(
    val id: String,
    val title: String,
    val logoUrl: String = "",
    val enabled: Boolean = true,
)

/**
 * Only id and name carry over. logoUrl stays "" and enabled stays true.
 */
fun ApiChannel.toWiWiChannel(): WiWiChannel = WiWiChannel(id = id, title = name)
